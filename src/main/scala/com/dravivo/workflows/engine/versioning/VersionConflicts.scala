/*
 * Names the conflicts that can come up when a running workflow instance meets a changed
 * definition. Each conflict carries a message, returned by toString, and two flags saying whether
 * the instance may continue or be restarted. Most conflicts are fixed singletons; only a missing
 * definition carries data.
 */
package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.definition.WorkflowDescription

object VersionConflicts {

  /**
   * Both flags default to true. The message is not a field, so toString is the only way to read
   * it. Sealed lets matches on conflicts be checked for exhaustiveness.
   */
  sealed abstract class VersioningConflict(describe: String, val allowContinue: Boolean = true, val allowRestart: Boolean = true) {
    override def toString: String = describe
  }

  /**
   * Only allowContinue is set false; allowRestart keeps its default of true.
   */
  case object CurrentActivityRemoved extends VersioningConflict("Current activity no longer exists in the workflow definition.", false)

  case object ParallelBranchRemoved extends VersioningConflict("One or more of the parallel branches are removed.", false)

  case object ParallelBranchesIntroduced extends VersioningConflict("New parallel branches have been introduced in the already executed path.")

  case object CurrentActivityMovedOutOfBranch extends VersioningConflict("At least one of the current activities is moved outside of parallel branch.", false)

  case object SelectedOutcomeReplaced extends VersioningConflict("A selected outcome has been replaced in the already executed path.")

  case object ActivitiesIntroducedInExecutedPath extends VersioningConflict("Activities have been introduced in the already executed path.")

  case object ParallelSplitIntroducedInExecutedPath extends VersioningConflict("Parallel splits have been introduced in the executing path.", false)

  case object ExecutedActivitiesMovedToReexecutablePosition extends VersioningConflict("Already executed activities have been moved to a position that it has to be re-executed.")

  /**
   * Both flags false, so neither continuing nor restarting is permitted.
   */
  case object ContextEntityReplaced extends VersioningConflict("Workflow context entity is not compatible with existing workflow instance context entity.", false, false)

  case object ContextObjectNotFound extends VersioningConflict("Workflow context object not found.", false, false)

  /**
   * Interpolation puts the description's toString into the message.
   */
  case class WorkflowDefinitionNotFound(workflowDescription: WorkflowDescription) extends VersioningConflict(s"Workflow definition of '${workflowDescription}' is deleted.", false, false)

  /**
   * Passing true, true matches the defaults.
   */
  case object CurrentUserTaskOutcomeChanged extends VersioningConflict("The outcome of the user task changed.", true, true)

  case object CurrentUserTaskOutcomesChanged extends VersioningConflict("The possible outcomes of the multi-user task changed.", true, true)
}
