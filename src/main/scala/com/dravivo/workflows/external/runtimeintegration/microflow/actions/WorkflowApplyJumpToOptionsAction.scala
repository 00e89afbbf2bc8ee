/*
 * Microflow action that reads a jump-to details object from a scope variable and hands it to the
 * component's applyJumpToDetailsObject. When that call returns an object, it is wrapped as the
 * result stored under outputVariable. When it returns nothing, the action returns Result.empty.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class WorkflowApplyJumpToOptionsAction(workflowComponent:WorkflowComponent,
                                       jumpToDetailsVariable: String,
                                       outputVariable: String) extends MicroflowAction {
  override def name = "ApplyJumpToOptionsActions"

  override def inputVariableNames = Set(jumpToDetailsVariable)

  override def outputVariableName: Option[String] = Some(outputVariable)

  override def execute(microflow: Microflow): Result = {
    val context = microflow.getContext

    microflow.getScope.getVariable(jumpToDetailsVariable)
      .flatMap(DravivoValue.toObject) match {
      case Some(jumpToDetails) => workflowComponent.workflowActions.applyJumpToDetailsObject(context, jumpToDetails)
        .map(obj => new Result(ObjectValue(obj)))
        .getOrElse(Result.empty)
      // Raised when the jump-to details variable is missing or holds no object, before the
      // component is called.
      case None => throw new DravivoRuntimeException("Cannot generate jump-to details as workflow variable is empty.")
    }
  }
}
