package com.dravivo.workflows.definition.activities

import java.util.UUID
import com.dravivo.workflows.definition._

/**
  * Defines an activity that splits the flow into parallel branches.
  * Each branch is built by its function from a stopper activity that carries the outcome ID and branch number.
  * All branches come together again in the merge activity, which continues with afterMerge.
  */
case class ParallelSplitActivityDefinition(override val id: UUID, override val caption: String, private val afterMerge: WorkflowActivityDefinition, private val branchDefinitions: List[(UUID, ParallelSplitBranchStopperActivityDefinition => ParallelBranchDefinition)]) extends MultiOutgoingWorkflowActivityDefinition
{
    override val typeName: String = "ParallelSplit"
    /**
     * Built before branches and next are initialized, so this is passed while those vals are still
     * null.
     */
    val realMerge = new ParallelSplitMergeActivityDefinition(this, afterMerge)
    override val merge: Option[ParallelSplitMergeActivityDefinition] = Some(realMerge)
    val branches = for ((branchDefinition, index) <- branchDefinitions.zipWithIndex)
        yield branchDefinition match { case (outcomeID, createBranch) => {
            // Branch number is the zero-based position in branchDefinitions, so the third branch
            // gets 2.
            val branchStopper = new ParallelSplitBranchStopperActivityDefinition(outcomeID, index, this)
            createBranch(branchStopper)
        }
    }
    /**
     * Branch entries keep definition order with the merge appended last; two branches give three
     * entries.
     */
    override val next = (for (branch <- branches) yield branch.next) ::: List(realMerge)
}
