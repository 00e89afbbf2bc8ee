/*
 * Sets the outcome of a workflow task instance chosen by the client. The guid locates the instance
 * object through core, and the outcome given to workflowActions.setTaskOutcome is derived from the
 * name parameter.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.shared.util.StringUtils.substringAfterLast
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.ExternalClientAction
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import org.osgi.service.component.annotations._
import spray.json.DefaultJsonProtocol._
import spray.json._

@Component
class SetTaskOutcomeClientAction @Activate()( @Reference workflowComponent: WorkflowComponent) extends ExternalClientAction {

  // Configure the name of the ClientAction
  override val name: String = WorkflowClientActionNames.SetTaskOutcome

  override def execute(clientContext: ClientContext, params: JsObject): Either[Int, JsObject] = {
    // The outcome used is whatever substringAfterLast returns for the name and ".", not the full
    // name string as sent by the client.
    val outcomeName = substringAfterLast(params.fields("name").convertTo[String], ".")
    val instanceGuid = params.fields("guid").convertTo[String]

    // Retrieve context object from database
    val instanceObject = workflowComponent.core.retrieveId(clientContext, workflowComponent.core.createDravivoIdentifier(instanceGuid))

    workflowComponent.workflowActions.setTaskOutcome(clientContext, instanceObject, outcomeName)

    return Left(200)
  }

}
