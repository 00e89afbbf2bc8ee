/*
 * Restarts a workflow from a microflow: execute reads the object held in the named variable and
 * passes it, with the microflow's context, to workflowComponent.workflowActions.restartWorkflow,
 * or throws a DravivoRuntimeException when no object is found.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

/**
  * Handles the WorkflowRestartOperationAction microflow activity.
  */
class WorkflowRestartOperationAction(workflowComponent: WorkflowComponent, workflowVariable: String) extends MicroflowAction {

  override def name: String = "RestartWorkflow"

  /**
   * Declares the workflow variable as the action's single input, the only scope value execute
   * reads.
   */
  override def inputVariableNames: Set[String] = Set(workflowVariable)

  override def execute(microflow: Microflow): Result = {
    implicit val context = microflow.getContext
    val workflowObject = microflow.getScope.getVariable(workflowVariable)
      .flatMap(workflowMxValue => DravivoValue.toObject(workflowMxValue))
    workflowObject match {
      case Some(workflowMxObject) => workflowComponent.workflowActions.restartWorkflow(context, workflowMxObject)
      case None => throw new DravivoRuntimeException("The workflow can't be restarted as the workflow variable is empty.")
    }
    // No output values are produced; the restart call is the action's whole effect.
    Result.empty
  }
}
