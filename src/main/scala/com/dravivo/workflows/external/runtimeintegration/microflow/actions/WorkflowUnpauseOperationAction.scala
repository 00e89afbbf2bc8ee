/*
 * Microflow action that unpauses a workflow, following the same steps as the retry action. It
 * reads the variable named by workflowVariable from the microflow's scope and converts it to an
 * object. It then passes that object with the microflow's context to unpauseWorkflow. An absent or
 * non-object variable raises DravivoRuntimeException.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class WorkflowUnpauseOperationAction(workflowComponent: WorkflowComponent, workflowVariable: String) extends MicroflowAction {

  override def name: String = "UnpauseWorkflow"

  override def inputVariableNames = Set(workflowVariable)

  /**
   * The context is taken before the scope lookup so the same context goes to unpauseWorkflow.
   */
  override def execute(microflow: Microflow): Result = {
    val context = microflow.getContext
    microflow
      .getScope
      .getVariable(workflowVariable)
      .flatMap(DravivoValue.toObject)
      .fold[Result](throw new DravivoRuntimeException("The workflow can't be unpaused as the workflow variable is empty.")) {
      (workflowObject: IDravivoObject) =>
        workflowComponent.workflowActions.unpauseWorkflow(context, workflowObject)
        // An empty result means the action assigns nothing back to the microflow.
        Result.empty
    }
  }
}
