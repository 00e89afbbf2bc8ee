/*
 * Microflow action that starts the workflow named by workflowName through the component's
 * callWorkflow, giving it the object held in the context variable. The object that call returns is
 * wrapped as the action's result for outputVariableName.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class WorkflowCallAction(workflowComponent: WorkflowComponent,
                         workflowName: String,
                         contextVariableName: String,
                         override val outputVariableName: Option[String]) extends MicroflowAction {

  override def name = "CallWorkflow"

  /**
   * Exposes the fixed workflow name as a constant input under the key WorkflowName, separate from
   * the scope variable the action reads.
   */
  override def inputConstants: Map[String, AnyRef] = Map(
    "WorkflowName" -> workflowName
  )

  override def inputVariableNames = Set(contextVariableName)

  override def execute(microflow: Microflow): Result = {
    val context = microflow.getContext
    microflow.getScope.getVariable(contextVariableName)
      .flatMap(DravivoValue.toObject) match {
      case Some(workflowContextObject) =>
        val dravivoObject = workflowComponent.workflowActions.callWorkflow(context, workflowName, workflowContextObject)
        new Result(ObjectValue(dravivoObject))
      // A missing context variable, or one with no object value, stops here, so callWorkflow is
      // never reached without a context object.
      case None => throw new DravivoRuntimeException("The workflow can't be instantiated as the context variable is empty.")
    }
  }
}
