/*
 * Opens a workflow object for the client. It reads the object's guid and a fallback page path from
 * the JSON parameters, loads the object through core and passes both to
 * workflowActions.openWorkflow.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.ExternalClientAction
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import org.osgi.service.component.annotations._
import spray.json.DefaultJsonProtocol._
import spray.json._

@Component
class OpenWorkflowClientAction @Activate()(@Reference workflowComponent: WorkflowComponent) extends ExternalClientAction {

	// Configure the name of the ClientAction
	override val name: String = WorkflowClientActionNames.OpenWorkflow

	override def execute(clientContext: ClientContext, params: JsObject): Either[Int, JsObject] = {
		val id = params.fields("guid").convertTo[String]
		// fallbackPage must be a JSON object holding a string path, because asJsObject and the
		// lookups throw otherwise; this makes the parameter required even though openWorkflow
		// takes it as an Option.
		val fallbackPath = params.fields("fallbackPage").asJsObject.fields("path").convertTo[String]

		// Retrieve context object from database
		val workflowObject = workflowComponent.core.retrieveId(clientContext, workflowComponent.core.createDravivoIdentifier(id))

		workflowComponent.workflowActions.openWorkflow(clientContext, workflowObject, Some(fallbackPath))
		Left(200)
	}

}
