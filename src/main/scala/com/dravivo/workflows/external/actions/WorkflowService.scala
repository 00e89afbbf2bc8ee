/*
 * Applies operator actions (abort, restart, retry, continue, pause and unpause) to workflows
 * inside a transaction supplied by the caller. Each action matches on the workflow's state and
 * returns Left with a message when the state does not allow it. Otherwise it derives the new
 * state, runs it through the state processor and persists it. It also adjusts user tasks through
 * UserTaskService and, for every action except pause, triggers a workflow through the backend.
 * Sub-workflows of current activities may be aborted recursively, and failed ancestors are walked
 * upward so they can be moved back into progress.
 */
package com.dravivo.workflows.external.actions

import com.dravivo.workflows.engine.WorkflowStateProcessor
import com.dravivo.workflows.engine.activities.WorkflowActivityFactory
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance._
import com.dravivo.workflows.tasks.UserTaskService

object WorkflowService {
  /**
   * Left holds the message to show; Right holds the changed workflow first, followed by any
   * affected task containers.
   */
  type ErrorOrWorkflowElements = Either[String, List[EntityInstanceContainer]]

  /**
   * The reason is handed to workflow.pause: ManualPause gives None, while DefinitionLockPause
   * gives a fixed text.
   */
  sealed trait PauseType {
    def reason: Option[String] = None
  }
  case object ManualPause extends PauseType
  case object DefinitionLockPause extends PauseType {
    override def reason: Option[String] =
      Some("Workflow definition is locked.")
  }
}

class WorkflowService(logger: Logger,
                      backend: Backend,
                      workflowRepository: WorkflowRepository,
                      workflowStateProcessor: WorkflowStateProcessor,
                      userTaskService: UserTaskService,
                      workflowConfiguration: WorkflowConfiguration,
                      activityFactory: WorkflowActivityFactory
) {
  import WorkflowService._

  /**
   * Order matters: user tasks are aborted first, then the unfinished sub-workflows, then the abort
   * is processed and persisted, and only then is the parent triggered. Any state other than the
   * four listed gives Left.
   */
  def abortWorkflow(
      transaction: Transaction,
      workflow: Workflow,
      abortReason: String,
      triggerParent: Boolean = true): ErrorOrWorkflowElements =
    workflow.state match {
      case WorkflowState.InProgress | _: WorkflowState.Paused | _: WorkflowState.Failed |
          _: WorkflowState.Incompatible =>
        logger.debug(s"Aborting ${workflow.describe} with reason: '$abortReason'.")
        val (newWorkflow, abortedTasks) = userTaskService.abortOngoingUserTasks(transaction, workflow)
        // Children are found through the task-updated workflow and aborted with triggerParent =
        // false, so they do not trigger this workflow while it is itself being aborted.
        abortOngoingSubWorkflowsWhen(transaction,
                                     newWorkflow,
                                     s"Aborted because the parent ${workflow.describe} is aborted",
                                     !_.isFinal)
        val aborted = workflowStateProcessor.processState(transaction, newWorkflow.abort(abortReason))
        workflowRepository.persistWorkflow(transaction, aborted)
        if (triggerParent) {
          // Skipped when this abort is cascading from a parent (see abortOngoingSubWorkflowsWhen).
          workflow.parentWorkflowId.foreach(backend.triggerWorkflowById(transaction, _))
        }
        logger.debug(s"${aborted.describe} aborted successfully")
        Right(aborted :: abortedTasks)

      case state =>
        Left(s"Invalid state for aborting ${workflow.describe}: '$state'.")
    }

  def restartWorkflow(transaction: Transaction,
                      workflow: Workflow): ErrorOrWorkflowElements =
    workflow.state match {
      // This guard is tested first, so an Incompatible or Aborted workflow whose canRestart is
      // true still restarts; the next case only applies when canRestart is false.
      case _ if workflow.state.canRestart =>
        logger.debug(s"Restarting ${workflow.describe}.")
        val (newWorkflow, abortedTasks) = userTaskService.abortOngoingUserTasks(transaction, workflow)
        val restarted = workflowStateProcessor.processState(transaction, {
          newWorkflow.restart
        })
        workflowRepository.persistWorkflow(transaction, restarted)

        // Tests the state before the restart, because restarted is no longer failed or aborted.
        if (workflow.state.isFailed || workflow.state.isAborted) {
          putParentWorkflowIntoProgressWhenFailed(transaction, restarted)
        }

        // Passes the original workflow, so the children looked up are those of the activities that
        // were current before the restart.
        abortOngoingSubWorkflowsWhen(transaction,
                                     workflow,
                                     s"Aborted because the parent ${workflow.describe} is restarted",
                                     !_.isFinal)

        backend.triggerWorkflow(transaction, restarted)
        logger.debug(s"${restarted.describe} restarted successfully")
        Right(restarted :: abortedTasks)

      case _: WorkflowState.Incompatible | _: WorkflowState.Aborted =>
        Left(s"Restart is not allowed for ${workflow.describe}.")
      case state =>
        Left(s"Restart action is not available for ${workflow.describe} in '$state' state.")
    }

  def retryWorkflow(transaction: Transaction,
                    workflow: Workflow): ErrorOrWorkflowElements = {
    workflow.state match {
      case _: WorkflowState.Failed =>
        logger.debug(s"Retrying ${workflow.describe}.")

        // workflow.retry supplies the activities, and each one is retried by the handler that the
        // factory builds from its definition.
        val retried = workflow.retry { a =>
          activityFactory.create(a.definition).retry(transaction, workflow, a)
        }

        workflowRepository.persistWorkflow(transaction, retried)
        // After the retry, a parent that failed because of this child can be resumed.
        putParentWorkflowIntoProgressWhenFailed(transaction, retried)

        // Only failed children are aborted here; children still running are left alone.
        abortOngoingSubWorkflowsWhen(transaction,
                                     workflow,
                                     s"Aborted because the parent ${workflow.describe} is retried",
                                     _.isFailed)

        backend.triggerWorkflow(transaction, retried)
        logger.debug(s"${retried.describe} restarted successfully")
        Right(retried :: Nil)

      // An incompatible workflow is only triggered again.
      case _: WorkflowState.Incompatible =>
        backend.triggerWorkflow(transaction, workflow)
        Right(Nil)

      case state =>
        Left(s"Retry action is not available for ${workflow.describe} in '$state' state.")
    }
  }

  def continueWorkflow(transaction: Transaction,
                       workflow: Workflow): ErrorOrWorkflowElements =
    workflow.state match {
      // An Incompatible workflow whose canContinue is false falls through to the next case.
      case _: WorkflowState.Incompatible if workflow.state.canContinue =>
        logger.debug(s"Continuing ${workflow.describe}.")

        // On continue, ongoing user tasks are migrated rather than aborted.
        val (newWorkflow, migratedTasks) = userTaskService
          .migrateOngoingUserTasksOnContinue(transaction, workflow)

        val continued = workflowStateProcessor.processState(transaction, {
          newWorkflow.continue_
        })
        workflowRepository.persistWorkflow(transaction, continued)
        backend.triggerWorkflow(transaction, continued)
        logger.debug(s"${continued.describe} continued successfully")
        Right(continued :: migratedTasks)

      case _: WorkflowState.Incompatible =>
        Left(s"Continue is not allowed for ${workflow.describe}.")

      case state =>
        Left(s"Continue action is not available for ${workflow.describe} in '$state' state.")
    }

  /**
   * The lookup by id always uses DefinitionLockPause, and a failed lookup's Left is returned
   * unchanged.
   */
  def pauseWorkflow(transaction: Transaction,
                    workflowId: EntityId): ErrorOrWorkflowElements =
    workflowRepository
      .getWorkflow(transaction.transactionContext, workflowId)
      .flatMap(pauseWorkflow(transaction, _, DefinitionLockPause))

  def pauseWorkflow(transaction: Transaction,
                    workflow: Workflow,
                    pauseType: PauseType = ManualPause): ErrorOrWorkflowElements = {
    // The pause type and the state are matched together, and the pair is also printed in the error
    // message.
    val tuple: (PauseType, WorkflowState) =
      (pauseType, workflow.state)

    def pause(): ErrorOrWorkflowElements = {
      logger.debug(
        s"Pausing ${workflow.describe} ${pauseType.reason.map(r => s" with reason: $r").getOrElse("")}")
      val paused =
        workflowStateProcessor.processState(transaction, {
          workflow.pause(pauseType.reason, workflow.state)
        })
      // The workflow is persisted before the task service pauses tasks against the paused version.
      workflowRepository.persistWorkflow(transaction, paused)
      val (_, pausedTasks) =
        userTaskService.pauseOngoingUserTasks(transaction, paused)
      logger.debug(s"${paused.describe} paused successfully.")
      Right(paused :: pausedTasks)
    }

    // A definition lock can pause an Incompatible or InProgress workflow, or re-pause one already
    // paused without a reason. A manual pause only works on InProgress, so ManualPause on a Paused
    // workflow gives Left.
    tuple match {
      case (DefinitionLockPause, _: WorkflowState.Incompatible) =>
        pause()

      case (DefinitionLockPause, WorkflowState.InProgress) =>
        pause()

      case (DefinitionLockPause, p: WorkflowState.Paused) if p.reason.isEmpty =>
        pause()

      case (ManualPause, WorkflowState.InProgress) =>
        pause()

      case (_, _) => Left(s"Pause action is not available for ${workflow.describe} in '$tuple' state.")
    }
  }

  def unpauseWorkflow(transaction: Transaction,
                      workflowId: EntityId): ErrorOrWorkflowElements =
    // Resumes into the recorded previous state, or into InProgress when none is recorded.
    workflowRepository
      .getWorkflow(transaction.transactionContext, workflowId)
      .flatMap(
        workflow =>
          unpauseWorkflow(transaction, workflow, workflow.previousState.getOrElse(WorkflowState.InProgress)))

  def unpauseWorkflow(transaction: Transaction,
                      workflow: Workflow,
                      toState: WorkflowState): ErrorOrWorkflowElements =
    workflow.state match {
      case _: WorkflowState.Paused =>
        logger.debug(s"Unpausing ${workflow.describe} with state $toState")
        val unpaused =
          workflowStateProcessor.processState(transaction, {
            workflow.unpause(toState)
          })
        workflowRepository.persistWorkflow(transaction, unpaused)

        // The workflow returned by the task service is the one triggered, while the result list
        // starts with unpaused.
        val (newWorkflow, unpausedTasks) = userTaskService.unpauseOngoingUserTasks(transaction, unpaused)

        backend.triggerWorkflow(transaction, newWorkflow)

        logger.debug(s"${unpaused.describe} unpaused successfully")
        Right(unpaused :: unpausedTasks)

      case state =>
        Left(s"Unpause action is not available for ${workflow.describe} in '$state' state.")
    }

  /**
   * Looks up the parent, finds its current activity whose subWorkflowId is this workflow, and
   * moves that activity to ActivitySuspended before trying to resolve the parent's failure. If
   * there is no parent, the lookup fails, or no activity matches, nothing happens.
   */
  private def putParentWorkflowIntoProgressWhenFailed(transaction: Transaction,
                                                      workflow: Workflow): Unit = {
    def resolveSubWorkflowActivity(parentWorkflow: Workflow,
                                   subWorkflowId: EntityId): Option[Workflow] =
      parentWorkflow.current
        .find(_.subWorkflowId.contains(subWorkflowId))
        .map { callWorkflowActivity =>
          parentWorkflow.withActivity(
            callWorkflowActivity.transitionTo(WorkflowActivityState.ActivitySuspended))
        }

    workflow.parentWorkflowId
      .flatMap(workflowRepository.getWorkflow(transaction.transactionContext, _).toOption)
      .flatMap(resolveSubWorkflowActivity(_, workflow.id))
      .foreach(putWorkflowIntoProgressWhenFailed(transaction, _))
  }

  /**
   * Returns the workflow unchanged unless it is Failed and none of its current activities is
   * failed. For example, a parent whose only failed activity was the call activity just set to
   * ActivitySuspended passes this test and gets resolveFailure applied.
   */
  def putWorkflowIntoProgressWhenFailed(transaction: Transaction,
                                        workflow: Workflow): Workflow = {
    if (!workflow.state.isFailed || workflow.current.exists(_.state.isFailed)) {
      workflow
    } else {
      val newWorkflow        = workflowStateProcessor.processState(transaction, workflow.resolveFailure)
      val persistedWorkflow  = workflowRepository.persistWorkflow(transaction, newWorkflow)

      // Recurses upward until an ancestor stays not in progress or has no parent.
      if (persistedWorkflow.state.isInProgress)
        putParentWorkflowIntoProgressWhenFailed(transaction, persistedWorkflow)
      persistedWorkflow
    }
  }

  def abortOngoingSubWorkflowsWhen(transaction: Transaction,
                                   workflow: Workflow,
                                   reason: String,
                                   abortWhen: WorkflowState => Boolean): Unit = {
    // Each current activity is handled independently with the same reason and predicate.
    workflow.current.foreach(abortOngoingSubWorkflowsWhen(transaction, _, reason, abortWhen))
  }

  def abortOngoingSubWorkflowsWhen(transaction: Transaction,
                                   activity: WorkflowActivity,
                                   reason: String,
                                   abortWhen: WorkflowState => Boolean): Unit = {
    // With this setting off, no sub-workflow is aborted at all.
    if (workflowConfiguration.abortSubWorkflowsOnActivityAbort) {
      // A sub-workflow lookup that fails is dropped through toOption, with no error reported.
      activity.subWorkflowId
        .flatMap(workflowRepository.getWorkflow(transaction.transactionContext, _).toOption)
        .filter(wf => abortWhen(wf.state))
        .foreach(abortWorkflow(transaction, _, reason, triggerParent = false))
    }
  }

}
