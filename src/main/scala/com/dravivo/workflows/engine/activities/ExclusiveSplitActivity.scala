/*
 * Chooses one branch of an exclusive split. It evaluates the definition's condition against the
 * full workflow variable map in the current transaction context, then takes the first outgoing
 * flow whose value the result matches.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.ExclusiveSplitActivityDefinition
import com.dravivo.workflows.external.{Logger, Transaction}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity, WorkflowVariableMap}

case class ExclusiveSplitActivity(logger: Logger, splitActivityDefinition: ExclusiveSplitActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    val variableMap = WorkflowVariableMap.createFullMap(workflow)
    val evaluatedCondition = splitActivityDefinition.condition.evaluate(transaction.transactionContext, variableMap)

    // Flows are checked in the order the definition lists them, so if several values match, the
    // earliest one wins.
    val matchingFlow = splitActivityDefinition.outgoingFlows
      .find(flow => evaluatedCondition.matches(flow.value))

    matchingFlow.map((flow) => {
      logger.trace(s"Following the branch with the value '${flow.value.describe}' leading to '${flow.next.describe}'.")
      WorkflowActivityExecutionResult.Continue(flow.next)
    }).getOrElse(
      {
        val message = s"Cannot determine the outcome of '${splitActivityDefinition.caption}' activity. No matching outcome found for the condition '${splitActivityDefinition.condition.originalCondition}'."
        logger.trace(message)
        WorkflowActivityExecutionResult.Error(message)
      }
    )
  }
}
