/*
 * Opens a user task for the client. The guid parameter becomes an identifier, the matching object
 * is loaded through the component's core, and that object is handed to
 * workflowActions.openUserTask.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.ExternalClientAction
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import org.osgi.service.component.annotations._
import spray.json.DefaultJsonProtocol._
import spray.json._

@Component
class OpenUserTaskClientAction @Activate()(@Reference workflowComponent: WorkflowComponent) extends ExternalClientAction {

	// Configure the name of the ClientAction
	override val name: String = WorkflowClientActionNames.OpenUserTask

	override def execute(clientContext: ClientContext, params: JsObject): Either[Int, JsObject] = {
		val id = params.fields("guid").convertTo[String]

		// Retrieve context object from database
		val taskObject = workflowComponent.core.retrieveId(clientContext, workflowComponent.core.createDravivoIdentifier(id))

		workflowComponent.workflowActions.openUserTask(clientContext, taskObject)
		// Success is reported as Left(200) with no JSON body; failures surface only as exceptions
		// from the calls above.
		Left(200)
	}

}
