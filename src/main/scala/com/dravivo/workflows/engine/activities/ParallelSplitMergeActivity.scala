/*
 * Decides whether execution may pass the merge point of a parallel split. execute finds, for each
 * branch of the split, the branch stopper among that branch's activity definitions. It then
 * removes the stoppers that appear as predecessors of this merge activity, following earlier
 * replaced copies of the merge backwards. When no branch remains, it continues with the merge
 * definition's next activity. Otherwise it logs the activities still current in each pending
 * branch and suspends; a merge activity that has already finished yields NoOp.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.definition.WorkflowDefinitionUtils
import com.dravivo.workflows.definition.activities.ParallelSplitBranchStopperActivityDefinition
import com.dravivo.workflows.definition.activities.ParallelSplitMergeActivityDefinition
import com.dravivo.workflows.external.Logger
import com.dravivo.workflows.external.Transaction
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.instance.WorkflowActivity

case class ParallelSplitMergeActivity(logger: Logger, definition: ParallelSplitMergeActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    if (activity.state.isFinished) {
      WorkflowActivityExecutionResult.NoOp
    } else {
      val branchActivityDefinitions = definition.parallelSplit.branches.map(b => WorkflowDefinitionUtils.collectActivityDefinitions(b.next))
      // Keys each branch by its stopper so finished stoppers can be subtracted directly; throws if
      // any branch lacks a stopper for this split.
      val branchStopperDefinitions = branchActivityDefinitions.map(b => (findBranchStopper(b), b)).toMap
      val finishedBranches = getFinishedBranches(workflow, activity)
      // Map minus list drops keys: with stoppers A, B, C and finished [A, C], only B's branch is
      // left.
      val unfinishedBranches = branchStopperDefinitions -- finishedBranches

      // A def, so the per-branch details are built only when the waiting message is logged.
      def inProgressBranchDetails = unfinishedBranches.map({
        case (branch, activityDefs) =>
          (s"branch: ${branch.branchNumber}", activityDefs.flatMap(findNotFinishedActivity(workflow)).mkString(", "))
      })

      if (unfinishedBranches.isEmpty) {
        logger.debug(s"${workflow.describe} parallel branches have finished, continuing execution.")

        WorkflowActivityExecutionResult.Continue(definition.next)
      } else {
        logger.debug(s"${workflow.describe} waiting for the remaining parallel branches to finish before continuing" +
          s" (remaining branches waiting for activities ${inProgressBranchDetails.map {
            case (k, v) => s"$k [$v]"
          }.mkString(", ")}).")
        WorkflowActivityExecutionResult.Suspend
      }
    }
  }

  private def findNotFinishedActivity(workflow: Workflow)(activityDefinition: WorkflowActivityDefinition): Option[WorkflowActivity] = {
    // Matches by definition equality against the workflow's current activities and returns the
    // first one, if any.
    workflow.current.find(_.definition == activityDefinition)
  }

  /**
    * Follows the chain of replaced merge activities backwards and collects the definitions of the activities
    * preceding them, so they can be compared with the current parallel split branches to work out which
    * branches are still pending.
    *
    * @param workflow the workflow instance to collect finished branches from
    * @param activity the merge activity to collect finished branches for
    * @return the branch stopper definitions of all finished branches.
    */
  private def getFinishedBranches(workflow: Workflow, activity: WorkflowActivity): List[ParallelSplitBranchStopperActivityDefinition] = {
    workflow.previous(activity).flatMap(a => {
      // An earlier merge activity of the same definition that was replaced still carries the
      // branches that reached it, so its predecessors are collected recursively.
      if (a.definitionId == activity.definitionId && a.state.isReplaced)
        getFinishedBranches(workflow, a)
      else
        // Predecessors that are not branch stoppers contribute nothing.
        Some(a.definition).collect { case d: ParallelSplitBranchStopperActivityDefinition => d }
    })
  }

  private def findBranchStopper(definitions: List[WorkflowActivityDefinition]): ParallelSplitBranchStopperActivityDefinition = {
    // Only stoppers tied to this merge's own split count, so stoppers of other splits in the
    // branch are skipped.
    definitions.collectFirst { case p: ParallelSplitBranchStopperActivityDefinition if p.parallelSplit == definition.parallelSplit => p }.getOrElse {
      throw new DravivoRuntimeException(s"Could not find branch stopper for parallel branch in ${definitions.map(_.describe).mkString(", ")}.")
    }
  }
}
