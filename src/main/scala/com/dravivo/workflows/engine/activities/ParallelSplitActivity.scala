/*
 * Ends a parallel-split step by passing the split definition's next value to ContinueParallel; the
 * transaction, workflow and activity arguments go unused, so the result depends only on the
 * definition.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.ParallelSplitActivityDefinition
import com.dravivo.workflows.engine.activities.WorkflowActivityExecutionResult.ContinueParallel
import com.dravivo.workflows.external.Transaction
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

case class ParallelSplitActivity(split: ParallelSplitActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult =
    ContinueParallel(split.next)
}
