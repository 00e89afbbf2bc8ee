/*
 * Activity that joins the branches of a parallel split and continues to one next activity. Its id
 * is a name-based UUID of the split's id plus "-merge", so it stays stable for each split.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.{WorkflowActivityDefinition, _}

case class ParallelSplitMergeActivityDefinition(parallelSplit: ParallelSplitActivityDefinition, next: WorkflowActivityDefinition)
  extends SingleOutgoingWorkflowActivityDefinition {

  override val id = UUID.nameUUIDFromBytes((parallelSplit.id + "-merge").getBytes("UTF-8"))
  override val typeName = WorkflowActivityDefinition.ParallelSplitMerge
  override val caption = s"Merge of ${parallelSplit.caption}"
}
