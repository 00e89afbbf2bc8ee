/*
 * Opens a user task for the object whose GUID is in the request, with two flags read from the
 * operation's constants. It uses ClientActionHelper without withCommit, so no submitted objects
 * are committed first. A missing task is reported as a translated error message.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.value.DravivoValue
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.RuntimeOperationUtil
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import spray.json.JsObject

@Component
class OpenUserTaskRuntimeOperationExecutor @Activate()(
  @Reference private[this] val workflowComponent: WorkflowComponent
) extends ExternalRuntimeOperationExecutor {
  override val name: String = WorkflowClientActionNames.OpenUserTask

  def apply(clientContext: ClientContext, jsonParams: JSONObject, operation: ModelRuntimeOperation, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    val id = RuntimeOperationUtil.getObjectGuidParameter(jsonParams)
    // Scala's toBoolean accepts only "true" or "false", ignoring case, so "TRUE" gives true while
    // "yes" throws IllegalArgumentException. Both flags are read before any transaction starts.
    val assignOnOpen = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.ASSIGN_ON_OPEN).toBoolean
    val openWhenAssigned  = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.OPEN_WHEN_ASSIGNED).toBoolean

    new ClientActionHelper(workflowComponent.component.core, workflowComponent.workflowsModule.transactionManager, clientContext)
      .executeClientAction(id) {
      // The translated text becomes a Left, which the helper turns into error feedback and a
      // UserException.
      case (context, None) => Left(workflowComponent.workflowsModule.translatableTexts.cantOpenTaskDoesNotExist.translate(context))
      // Whatever openUserTask returns is passed back as the handler result, so a Left from it also
      // becomes an error message.
      case (_, Some(userTask)) => workflowComponent.workflowActions.openUserTask(clientContext, userTask, assignOnOpen, openWhenAssigned )
    }
  }
}
