package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.Transaction
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

/**
  * The activity executor defines the behavior of a certain activity type.
  */
trait WorkflowActivityExecutor {
  /**
   * The returned result tells the caller whether to continue, branch, suspend, stop or end.
   */
  def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult

  /**
   * Retrying never reuses the given instance: it builds a fresh activity from the same definition
   * and links it back to the failed one through withPrevious.
   */
  def retry(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivity = {
    workflow
      .createActivity(activity.definition)
      .withPrevious(activity)
  }
}

/**
 * Sealed so every result variant lives in this file and matches on a result can be checked for
 * exhaustiveness.
 */
sealed trait WorkflowActivityExecutionResult

object WorkflowActivityExecutionResult {

  /**
    * Something is wrong with the activity <b>definition</b>.
    * Instance specific errors are signalled using an UpdateAndError result.
    */
  case class Error(message: String, throwable: Option[Throwable] = None) extends WorkflowActivityExecutionResult {
    override def toString: String =
      // Only the exception message is shown, not its stack trace; with no throwable the suffix is
      // empty, so Error("bad") prints as Error(message: 'bad').
      s"Error(message: '$message'${throwable.map(t => s", exception: ${t.getMessage}").getOrElse("")})"
  }

  /**
    * Update the previous activity, before continuing with the next activity
    */
  case class UpdateAndContinue(activity: WorkflowActivity, next: WorkflowActivityDefinition)
      extends WorkflowActivityExecutionResult {
    override def toString: String =
      s"Update-and-Continue (activity: ${activity.definition.describe}, next activity: ${next.describe})"
  }

  /**
    * Continue executing the next activity
    */
  case class Continue(activity: WorkflowActivityDefinition) extends WorkflowActivityExecutionResult {
    override def toString: String =
      s"Continue (next activity: ${activity.describe})"
  }

  /**
    * Continue executing several branches in parallel
    */
  case class ContinueParallel(activities: List[WorkflowActivityDefinition]) extends WorkflowActivityExecutionResult {
    override def toString: String =
      // An empty list prints as "next activities: " with nothing after it.
      s"Continue-Parallel (next activities: ${activities.map(_.describe).mkString(", ")})"
  }

  /**
    * Updates an activity, and signals that the workflow instance should be suspended for now.
    */
  case class UpdateAndSuspend(activity: WorkflowActivity) extends WorkflowActivityExecutionResult {
    override def toString: String =
      s"Update-and-Suspend (activity: ${activity.definition.describe})"
  }

  /**
    * Indicates that an error has occurred.  Workflow execution is suspended.
    */
  case class UpdateAndError(activity: WorkflowActivity, message: String, throwable: Option[Throwable] = None)
      extends WorkflowActivityExecutionResult {
    override def toString: String =
      s"Update-and-Error (activity: ${activity.definition.describe}) (message: '$message'${throwable.map(t => s", exception: ${t.getMessage}").getOrElse("")})"
  }

  /**
    * Indicates that workflow execution should be suspended for now.
    */
  case object Suspend extends WorkflowActivityExecutionResult

  /**
    * Indicates that this path is ended, the workflow is ended.
    */
  case object EndWorkflow extends WorkflowActivityExecutionResult {
    override def toString: String = "End"
  }

  /**
    * Used in fork-activities for branches that should not be executed.
    * For example: in a condition for the branch that is not taken, or in pick-one, or
    * for branches that lead to no activities.
    */
  case object NoOp extends WorkflowActivityExecutionResult

  /**
    * Used for branches that stop before the merge/join activity, i.e. merge/join activities
    * will not be executed.
    *
    *  [ fork ]
    *   |    \
    * [end]  [wait]
    *         |
    *        [join]
    */
  case class StopBranch(mergeActivity: WorkflowActivityDefinition) extends WorkflowActivityExecutionResult {
    /**
     * The merge definition is carried so the caller knows which merge/join this branch will not
     * reach.
     */
    override def toString: String =
      s"StopBranch(merge-activity: ${mergeActivity.describe})"
  }

}
