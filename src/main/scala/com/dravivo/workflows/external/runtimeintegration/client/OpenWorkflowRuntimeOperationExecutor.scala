/*
 * Opens a workflow object on a configured page, passing the workflow instance to that page as a
 * parameter. The page name, parameter name and display location come from the operation's
 * constants. The object comes from the request GUID through ClientActionHelper, without a commit
 * step. A missing workflow both marks the request invalid and reports a translated error.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.value.DravivoValue
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.RuntimeOperationUtil
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import com.dravivo.workflows.definition
import com.dravivo.workflows.definition.{ModalPopupLocation, NormalLocation, PageParameter, PopupLocation}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import spray.json.JsObject

@Component
class OpenWorkflowRuntimeOperationExecutor @Activate()(
  @Reference private[this] val workflowComponent: WorkflowComponent
) extends ExternalRuntimeOperationExecutor {

  override val name: String = WorkflowClientActionNames.OpenWorkflow

  def apply(clientContext: ClientContext, jsonParams: JSONObject, operation: ModelRuntimeOperation, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    val id = RuntimeOperationUtil.getObjectGuidParameter(jsonParams)
    val pageName = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.PAGE_NAME)
    val parameterName = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.PARAMETER_NAME)
    // Only "popup", "content" and "modal-popup" are matched. Any other value throws a MatchError
    // here, before the helper or any transaction is created.
    val location = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.LOCATION) match {
      case "popup" => PopupLocation
      case "content" => NormalLocation
      case "modal-popup" => ModalPopupLocation
    }
    // The parameter key joins the page name and the parameter name with a dot, so page "Detail"
    // with parameter "instance" gives "Detail.instance". The value is the parsed expression
    // $WorkflowInstance, which is a plain string and not interpolated.
    val pageParameter = PageParameter(s"$pageName.$parameterName", workflowComponent.expressionParser.parse("$WorkflowInstance"))

    new ClientActionHelper(workflowComponent.component.core, workflowComponent.workflowsModule.transactionManager, clientContext)
      .executeClientAction(id) {
      case (context, None) =>
        // The runtime request is marked invalid, but unlike calling a workflow this returns a
        // Left, so the helper shows the text as error feedback and throws a UserException.
        clientContext.runtimeRequest.foreach(_.markAsInvalid(clientContext))
        Left(workflowComponent.workflowsModule.translatableTexts.cantOpenWorkflowAdminPageWorkflowNotFound.translate(context))
      case (_, Some(workflowObject)) =>
        // The page is wrapped in Some with pageParameter as its only parameter, and openWorkflow's
        // result is returned as the handler result.
        workflowComponent.workflowActions.openWorkflow(clientContext, workflowObject, Some(definition.Page(pageName, List(pageParameter), location)))
    }
  }
}
