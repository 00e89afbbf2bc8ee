/*
 * Stops the current branch of a parallel split by returning StopBranch, whatever the state of the
 * workflow or activity.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.ParallelSplitBranchStopperActivityDefinition
import com.dravivo.workflows.engine.activities.WorkflowActivityExecutionResult.StopBranch
import com.dravivo.workflows.external.Transaction
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

case class ParallelSplitBranchStopperActivity(definition: ParallelSplitBranchStopperActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult =
    // The merge is read from the split that this stopper's definition points to, through its
    // realMerge, and not from the running activity or workflow.
    StopBranch(definition.parallelSplit.realMerge)
}
