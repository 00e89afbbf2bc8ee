package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

/**
  * Handles the WorkflowPauseOperationAction microflow activity.
  */
class WorkflowPauseOperationAction(workflowComponent: WorkflowComponent, workflowVariable: String) extends MicroflowAction {

  override def name: String = "PauseWorkflow"

  override def inputVariableNames: Set[String] = Set(workflowVariable)

  override def execute(microflow: Microflow): Result = {
    implicit val context = microflow.getContext
    // An unset variable and a value that DravivoValue.toObject can't turn into an object both yield
    // None and land in the error case.
    val workflowObject = microflow.getScope.getVariable(workflowVariable)
      .flatMap(workflowMxValue => DravivoValue.toObject(workflowMxValue))
    workflowObject match {
      case Some(workflowMxObject) => workflowComponent.workflowActions.pauseWorkflow(context, workflowMxObject)
      // An empty variable stops the microflow with an error instead of finishing without pausing
      // anything.
      case None => throw new DravivoRuntimeException("The workflow can't be paused as the workflow variable is empty.")
    }
    Result.empty
  }
}
