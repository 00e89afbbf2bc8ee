/*
 * Activity that ends one branch of a parallel split. Its id is a name-based UUID built from the
 * outcome UUID, so rebuilding the definition gives the same id.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.WorkflowActivityDefinition

case class ParallelSplitBranchStopperActivityDefinition(outcomeID: UUID, branchNumber: Int, parallelSplit: ParallelSplitActivityDefinition)
  extends WorkflowActivityDefinition {

  override val id = UUID.nameUUIDFromBytes((outcomeID.toString + "-Stopper").getBytes("UTF-8"))
  override val typeName = WorkflowActivityDefinition.ParallelSplitBranchStopper
  /**
   * branchNumber counts from zero, so branch 0 reads "End of branch 1 of …".
   */
  override val caption = s"End of branch ${branchNumber + 1} of ${parallelSplit.caption}"
}
