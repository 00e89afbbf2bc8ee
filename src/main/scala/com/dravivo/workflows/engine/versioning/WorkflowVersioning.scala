/*
 * Decides whether a workflow stays as it is, is migrated automatically to the latest definition
 * version, or is marked Incompatible. Completed, Aborted and Failed workflows, and ones already on
 * the current version, pass through unchanged; the rest go to WorkflowConflictAnalyzer. With no
 * conflicts, autoUpgrade moves each current activity onto the new version. With conflicts, the
 * state records the message and whether restart and continue are allowed.
 */
package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.external.{ExecutionContext, Logger}
import com.dravivo.workflows.instance.{Workflow, WorkflowProcessingState, WorkflowState}
import com.dravivo.workflows.internal.Repositories

class WorkflowVersioning(logger: Logger, repositories: Repositories) {

  def handleVersioning(context: ExecutionContext, workflow: Workflow): Workflow = {
    import WorkflowState._

    // True only when there is a definition, every current activity is on the latest version id
    // (vacuously true with none), and there is a context object.
    def workflowUsesCurrentVersion(workflow: Workflow): Boolean = {
      workflow.eitherDescriptionOrDefinition.isRight &&
        workflow.current.forall(x => x.versionId == workflow.definition.version.current.id) &&
        workflow.maybeContextObject.nonEmpty
    }

    workflow.state match {
      case Completed | Aborted(_, _) | Failed(_, _) =>
        workflow
      case Paused(_) | InProgress if workflowUsesCurrentVersion(workflow) =>
        workflow
      case Paused(_) | InProgress | Incompatible(_, _, _) =>
        val result = new WorkflowConflictAnalyzer(logger, repositories).analyze(context, workflow)
        // forall is true when there are no conflicts; continuing also needs at least one current
        // activity.
        val canBeContinued = result.conflicts.forall(_.allowContinue) && workflow.current.nonEmpty
        val canBeRestarted = result.conflicts.forall(_.allowRestart)

        if (result.hasConflicts) {
          logger.debug(s"${workflow.describe} cannot be automatically migrated and will become 'Incompatible'. The conflicts found are: $result")

          val message = s"The workflow can not be run due to the following conflicts: $result"
          val newState = Incompatible(message, canBeRestarted, canBeContinued)
          val previousState = getPreviousState(workflow)
          // Re-analysing a workflow that is already Incompatible sets it to Ready, while a fresh
          // transition is flagged OnStateChange.
          val processingState = if (workflow.state.isIncompatible) WorkflowProcessingState.Ready else WorkflowProcessingState.OnStateChange
          workflow.copy(state = newState, previousState = previousState, processingState = processingState)
        } else {
          logger.debug(s"Workflow definition ${workflow.definition} has a new version. ${workflow.describe} will be automatically migrated.")
          autoUpgrade(workflow)
        }
    }
  }

  /**
   * Each current activity is upgraded in turn against the accumulated workflow. For example, an
   * Incompatible workflow whose previousState is Paused becomes Paused, and one with no
   * previousState becomes InProgress.
   */
  private[versioning] def autoUpgrade(workflow: Workflow): Workflow = {
    workflow.current.foldLeft(workflow)(
      (w, current) => w.upgradeTo(current, current.createMigrationCopy(w.definition)))
      .copy(
        state = Option.when(!workflow.state.isIncompatible)(workflow.state)
          .orElse(workflow.previousState)
          .getOrElse(WorkflowState.InProgress),
        previousState = workflow.previousState,
        processingState = WorkflowProcessingState.OnStateChange)
  }

  private def getPreviousState(workflow: Workflow) = {
    // Keeps the last state that was not Incompatible, so repeated Incompatible results do not
    // overwrite it.
    Option.when(!workflow.state.isIncompatible)(workflow.state).orElse(workflow.previousState)
  }
}
