/*
 * Microflow action that reads a workflow object from scope, has the workflow component build a
 * jump-to details object for it, and returns that object as the action result.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

/**
  * Handles the WorkflowGenerateJumpToOptionsAction microflow activity.
  */
class WorkflowGenerateJumpToOptionsAction(workflowComponent: WorkflowComponent, workflowVariable: String, outputVariable: String) extends MicroflowAction {

  override def name: String = "GenerateJumpToOptionsActions"

  override def inputVariableNames: Set[String] = Set(workflowVariable)

  override def outputVariableName: Option[String] = Some(outputVariable)

  /**
   * If the variable is absent or its value does not convert to an object, the chain yields None
   * and execute throws instead of returning an empty result.
   */
  override def execute(microflow: Microflow): Result = {
    implicit val context = microflow.getContext
    // Unlike the pause, continue and restart actions, this one yields a value: the jump-to details
    // object becomes the result stored under outputVariable.
    microflow.getScope.getVariable(workflowVariable)
      .flatMap(workflowMxValue => DravivoValue.toObject(workflowMxValue))
      .map { workflowMxObject =>
        // The same microflow context, also held implicitly above, is passed explicitly here.
        val jumpToDetails = workflowComponent.workflowActions.generateJumpToDetailsObject(context, workflowMxObject)
        new Result(ObjectValue(jumpToDetails))
      }
      .getOrElse(throw new DravivoRuntimeException("Cannot generate jump-to details as workflow variable is empty."))
  }
}
