/*
 * Microflow action that opens the page of the workflow object held in a named microflow variable,
 * but only when the microflow runs under a client context. execute checks the context type and
 * hands off to handleOpenWorkflow. That method reads and converts the variable, then passes the
 * object to the workflow actions' openWorkflow with None as its last argument.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue.toObject
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class OpenWorkflowAction(workflowComponent: WorkflowComponent, workflowVariableName: String) extends MicroflowAction {

  override def name: String = "OpenWorkflow"

  override def inputVariableNames: Set[String] = Set(workflowVariableName)

  override def execute(microflow: Microflow): Result = {
    microflow.getContext match {
      case c: ClientContext => handleOpenWorkflow(c, microflow)
      // Other contexts skip the open silently and still return an empty result, so no error is
      // raised.
      case _ => /* Do nothing */
    }
    Result.empty
  }

  private def handleOpenWorkflow(clientContext: ClientContext, microflow: Microflow): Unit = {
    // An empty variable, or a Left from openWorkflow, is thrown from execute as
    // DravivoRuntimeException.
    microflow.getScope.getVariable(workflowVariableName)
      .flatMap(toObject)
      .toRight("The workflow page can't be opened as the workflow variable is empty.")
      .flatMap(obj => workflowComponent.workflowActions.openWorkflow(clientContext, obj, None))
      .left.foreach(msg => throw new DravivoRuntimeException(msg))
  }
}
