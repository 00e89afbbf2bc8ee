/*
 * Handles a client request to run a named workflow on a stored object, reading the workflow name
 * and the object guid from the JSON parameters. WorkflowAccessUtil decides access before anything
 * is loaded. If access is granted, the object is retrieved through core and passed to
 * workflowActions.callWorkflow. If access is refused, an anonymous user with guest login enabled
 * gets a login form, and anyone else is logged and receives a Security UserException.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory.Security
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.ExternalClientAction
import com.dravivo.workflows.external.runtimeintegration.{WorkflowAccessUtil, WorkflowComponent}
import org.osgi.service.component.annotations._
import spray.json.DefaultJsonProtocol._
import spray.json._

@Component
class CallWorkflowClientAction @Activate()(@Reference workflowComponent: WorkflowComponent) extends ExternalClientAction {

	// Configure the name of the ClientAction
	override val name: String = WorkflowClientActionNames.CallWorkflow

	/**
	 * Missing "name" or "guid" keys, or values that are not strings, throw from the map lookup or
	 * convertTo before any access check runs.
	 */
	override def execute(clientContext: ClientContext, params: JsObject): Either[Int, JsObject] = {
		val workflowName = params.fields("name").convertTo[String]
		val id = params.fields("guid").convertTo[String]
		val workflowsModule = workflowComponent.workflowsModule
		val workflowActions = workflowComponent.workflowActions
		val core = workflowComponent.core

		// The permission check comes before retrieveId, so a refused request never loads the
		// context object.
		if (WorkflowAccessUtil.canExecute(workflowComponent, clientContext, workflowName)) {
			// Retrieve context object from database
			val contextObject = core.retrieveId(clientContext, core.createDravivoIdentifier(id))

			workflowActions.callWorkflow(clientContext, workflowName, contextObject)
			return Left(200)
		} else {
			val config = core.getConfiguration
			val session = clientContext.getSession
			val user = session.getUser(clientContext)
			// an anonymous user with guest logins enabled is asked to log in
			if (config.getEnableGuestLogin && user.isAnonymous) {
				// show login form
				clientContext.addFeedback(new LoginFeedback())
				return Left(200)
			}
			workflowsModule.logger.warn(s"User '${user.getName}' attempted to execute the workflow with action name '$workflowName', but does not have the required permissions.")
			throw new UserException(Security, s"Executing action failed for security reasons: '$workflowName'.")
		}
	}

}
