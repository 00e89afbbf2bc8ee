/*
 * An OSGi component that handles the client's set-task-outcome runtime operation. It reads the
 * outcome from the operation model and the user task id from the request JSON. It then commits the
 * client's pending changes through ClientActionHelper and sets the outcome on the task when the
 * task resolves. The WorkflowComponent reference supplies the core, the transaction manager, the
 * workflow actions and the translated texts.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.value.DravivoValue
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.RuntimeOperationUtil.{getConstant, getObjectGuidParameter}
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.external.runtimeintegration.client.WorkflowRuntimeOperationConstants.OUTCOME
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import spray.json.JsObject

@Component
class SetTaskOutcomeRuntimeOperationExecutor @Activate()(
  @Reference workflowComponent: WorkflowComponent)
  extends ExternalRuntimeOperationExecutor {

  /**
   * Taken from WorkflowClientActionNames, so this executor shares its name string with the other
   * workflow client actions.
   */
  override val name: String = WorkflowClientActionNames.SetTaskOutcome

  def apply(clientContext: ClientContext, jsonParams: JSONObject, operation: ModelRuntimeOperation, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    // The outcome comes from the operation's configured constants, not from the request JSON.
    val outcome = getConstant(operation, OUTCOME)
    val userTaskId = getObjectGuidParameter(jsonParams)
    // The user task itself is excluded from the commit of the client's changes
    new ClientActionHelper(workflowComponent.component.core, workflowComponent.workflowsModule.transactionManager, clientContext)
      .withCommit(jsonParams, parameterMap, Set(userTaskId))
      .executeClientAction(userTaskId) {
        // Task found: the result of setUserTaskOutcome is returned unchanged.
        case (_, Some(userTask)) =>
          workflowComponent.workflowActions.setUserTaskOutcome(clientContext, userTask, outcome)
        // No task for the id: answer with the generic can't-complete text, translated for the
        // context the helper passes in.
        case (context, None) =>
          Left(workflowComponent.workflowsModule.translatableTexts.cantCompleteTaskGeneric.translate(context))
      }
  }
}
