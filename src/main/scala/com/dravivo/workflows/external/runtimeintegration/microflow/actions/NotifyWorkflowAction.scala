/*
 * Notifies a workflow from a microflow step. It reads the object held in the named variable and
 * passes it, with the microflow's context and the fixed activity name, to the component's
 * notifyWorkflow. The Boolean that call returns becomes the result.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.{BooleanValue, DravivoValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class NotifyWorkflowAction(workflowComponent: WorkflowComponent, workflowVariable: String, activityName: String, override val outputVariableName: Option[String]) extends MicroflowAction {

  override def name = "NotifyWorkflow"

  /**
   * The workflow variable is the only input read from scope, while activityName is fixed when the
   * action is built.
   */
  override def inputVariableNames = Set(workflowVariable)

  override def execute(microflow: Microflow): ReturnValue = {
    microflow.getScope.getVariable(workflowVariable)
      .flatMap(DravivoValue.toObject) match {

      case Some(workflowObject) => {
        // This is the caller's own context and not a sudo clone.
        val context = microflow.getContext

        val result = workflowComponent.workflowActions.notifyWorkflow(
          context,
          workflowObject,
          activityName
        )

        // The Boolean returned by notifyWorkflow becomes the action's result.
        new Result(BooleanValue(result))
      }

      // An empty or non-object variable throws instead of yielding false, so false only ever comes
      // from notifyWorkflow.
      case None => throw new DravivoRuntimeException("The workflow can't be notified as the workflow variable is empty.")
    }
  }

}
