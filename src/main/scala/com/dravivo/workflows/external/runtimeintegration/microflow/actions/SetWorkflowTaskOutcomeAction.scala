/*
 * Records a fixed outcome string on the workflow task held in a named microflow variable. execute
 * derives an execution context from the microflow context, which it uses only to translate the
 * error text. It then reads and converts the variable and passes the object with the outcome to
 * setUserTaskOutcome. An empty variable throws the translated generic message, and any Left from
 * setUserTaskOutcome is thrown as DravivoRuntimeException too.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue._
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.ExecutionContext
import com.dravivo.workflows.external.runtimeintegration.{DravivoWorkflowContext, WorkflowComponent}

class SetWorkflowTaskOutcomeAction(workflowComponent: WorkflowComponent, workflowTaskVariableName: String, outcome: String) extends MicroflowAction {

  override def name: String = "SetWorkflowTaskOutcome"

  override def inputConstants: Map[String, AnyRef] = Map[String, AnyRef]("Outcome" -> outcome)

  override def inputVariableNames: Set[String] = Set(workflowTaskVariableName)

  override def execute(microflow: Microflow): Result = {
    val microflowContext: IContext = microflow.getContext
    val executionContext: ExecutionContext = DravivoWorkflowContext.fromRuntimeContext(microflowContext)

    microflow.getScope.getVariable(workflowTaskVariableName)
      .flatMap(toObject)
      .toRight(workflowComponent.workflowsModule.translatableTexts.cantCompleteTaskGeneric.translate(executionContext))
      .flatMap(obj => workflowComponent.workflowActions.setUserTaskOutcome(microflowContext, obj, outcome))
      .left.foreach(msg => throw new DravivoRuntimeException(msg))
    Result.empty
  }
}
