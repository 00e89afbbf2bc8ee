package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

/**
  * Handles the WorkflowContinueOperationAction microflow activity.
  */
class WorkflowContinueOperationAction(workflowComponent: WorkflowComponent, workflowVariable: String) extends MicroflowAction {

  override def name: String = "ContinueWorkflow"

  override def inputVariableNames: Set[String] = Set(workflowVariable)

  override def execute(microflow: Microflow): Result = {
    implicit val context = microflow.getContext
    // A missing variable and a value that DravivoValue.toObject can't turn into an object both end
    // up as None, so both raise the error below.
    val workflowObject = microflow.getScope.getVariable(workflowVariable)
      .flatMap(workflowMxValue => DravivoValue.toObject(workflowMxValue))
    workflowObject match {
      case Some(workflowMxObject) => workflowComponent.workflowActions.continueWorkflow(context, workflowMxObject)
      case None => throw new DravivoRuntimeException("The workflow can't be continued as the workflow variable is empty.")
    }
    // Nothing is handed back to the microflow; the call above runs only for its effect.
    Result.empty
  }
}
