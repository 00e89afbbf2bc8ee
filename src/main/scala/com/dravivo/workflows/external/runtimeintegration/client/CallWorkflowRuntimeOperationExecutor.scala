/*
 * Starts a named workflow on a context object that the request identifies by GUID. The workflow
 * name comes from the operation's constants and the object id from the JSON parameters. Guest
 * login and execute permission are checked before anything else happens. A permitted call goes
 * through ClientActionHelper, which commits any submitted objects and then calls the workflow
 * inside one transaction, answering Left(200) with no JSON body.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IUser, UserException}
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory.Security
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.RuntimeOperationUtil
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import com.dravivo.workflows.external.runtimeintegration.{WorkflowAccessUtil, WorkflowComponent}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import spray.json.JsObject

@Component
class CallWorkflowRuntimeOperationExecutor @Activate()(
  @Reference private[this] val workflowComponent: WorkflowComponent
) extends ExternalRuntimeOperationExecutor {

  override val name: String = WorkflowClientActionNames.CallWorkflow

  def apply(clientContext: ClientContext, jsonParams: JSONObject, operation: ModelRuntimeOperation, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    val workflowName = RuntimeOperationUtil.getConstant(operation, WorkflowRuntimeOperationConstants.WORKFLOW_NAME)
    val id = RuntimeOperationUtil.getObjectGuidParameter(jsonParams)
    val workflowActions = workflowComponent.workflowActions
    val core = workflowComponent.core

    val config = core.getConfiguration
    val session = clientContext.getSession
    val user: IUser = session.getUser(clientContext)

    // When guest login is enabled, an anonymous user gets a login prompt and Left(200), and no
    // workflow runs. When guest login is disabled, an anonymous user falls through to the
    // permission check below.
    if (config.getEnableGuestLogin && user.isAnonymous) {
      clientContext.addFeedback(new LoginFeedback())
      Left(200)
    } else if (!WorkflowAccessUtil.canExecute(workflowComponent, clientContext, workflowName)) {
      // The denied attempt is logged with the user and the workflow name before the Security
      // UserException ends the request. No transaction has been opened at this point.
      workflowComponent.workflowsModule.logger.warn(s"User '${user.getName}' attempted to execute the workflow with action name '$workflowName', but does not have the required permissions.")
      throw new UserException(Security, s"Executing action failed for security reasons: '$workflowName'.")
    } else {
      // Run inside a transaction
      new ClientActionHelper(workflowComponent.component.core, workflowComponent.workflowsModule.transactionManager, clientContext)
        .withCommit(jsonParams, parameterMap)
        .executeClientAction(id) {
          // The execution context in the tuple is ignored, and the object found for the id becomes
          // the workflow's context. Returning Right(()) makes the helper answer Left(200).
          case (_, Some(contextObject)) =>
            workflowActions.callWorkflow(clientContext, workflowName, contextObject)
            Right(())
          case (_, None) =>
            // If there is a runtime request, it is marked invalid before the exception is thrown
            // from inside the transaction.
            clientContext.runtimeRequest.foreach(_.markAsInvalid(clientContext))
            throw new DravivoRuntimeException("Context object not found for given id.")
        }
    }
  }
}
