/*
 * Drives the lifecycle actions on a workflow: abort, restart, retry, continue, notify, pause and
 * unpause. Most actions follow the same path. The action checks the current state, updates ongoing
 * user tasks through UserTaskService, runs the changed workflow through
 * workflowStateProcessor.processState, persists it and usually asks the backend to actuate it.
 * Aborts spread down to sub-workflows through abortOngoingSubWorkflowsWhen, and a failure resolved
 * in a child is pushed up the parent chain by putParentWorkflowIntoProgressWhenFailed. Successful
 * actions return the changed workflow, followed by any changed user tasks.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.definition.activities.WaitForNotificationActivityDefinition
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.engine.WorkflowService.{DefinitionLockPause, ManualPause}
import com.dravivo.workflows.engine.activities.WorkflowActivityFactory
import com.dravivo.workflows.external.{Backend, EntityId, EntityInstanceContainer, Logger, Transaction, TranslatableTexts, WorkflowConfiguration}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity, WorkflowActivityState, WorkflowRepository, WorkflowState}
import com.dravivo.workflows.instance.WorkflowState.{Aborted, Completed, Failed, Incompatible, InProgress, Paused}
import com.dravivo.workflows.internal.Result
import com.dravivo.workflows.internal.Result.{FromEither, OK, TechError, UserError}
import com.dravivo.workflows.tasks.UserTaskService

class WorkflowService(logger: Logger,
                      backend: Backend,
                      translatableTexts: TranslatableTexts,
                      workflowRepository: WorkflowRepository,
                      workflowStateProcessor: WorkflowStateProcessor,
                      userTaskService: UserTaskService,
                      workflowConfiguration: WorkflowConfiguration,
                      activityFactory: WorkflowActivityFactory) {

  /**
   * Accepted states are Paused, Incompatible, InProgress and Failed; any other state returns a
   * TechError and changes nothing. actuateParent is false when a parent abort is cascading down,
   * so the parent is not actuated in the middle of its own abort.
   */
  def abortWorkflow(transaction: Transaction, workflow: Workflow, abortReason: String, actuateParent: Boolean = true): Result[List[EntityInstanceContainer]] = {
    if (workflow.state match {
      case Paused(_) | _: Incompatible | InProgress | _: Failed => true
      case _ => false
    }) {
      logger.debug(s"Aborting ${workflow.describe}" + s" with reason: '$abortReason'.")

      // User tasks are aborted first, so the sub-workflow cascade and the abort transition start
      // from the workflow the task service returned.
      val (newWorkflow, abortedTasks) = userTaskService.abortOngoingUserTasks(transaction, workflow)

      val subWorkflowAbortReason = s"Aborted because the parent ${workflow.describe} is aborted"
      // Each non-final sub-workflow is aborted through abortWorkflow, which cascades again, so the
      // whole subtree below this workflow is aborted.
      abortOngoingSubWorkflowsWhen(transaction, newWorkflow, subWorkflowAbortReason, !_.isFinal)

      val aborted = workflowStateProcessor.processState(transaction, newWorkflow.abort(abortReason))
      workflowRepository.persistWorkflow(transaction, aborted)

      // The parent is actuated by ID only, so it can react to this child's abort.
      if (actuateParent) {
        workflow.parentWorkflowId.foreach(backend.actuateWorkflowById(transaction, _))
      }

      logger.debug(s"${aborted.describe} aborted successfully")
      OK(aborted :: abortedTasks)
    } else TechError(s"Invalid state for aborting ${workflow.describe}:" + s" '${workflow.state.toString}'.")
  }

  /**
   * Tasks are aborted, the restart is processed and persisted, the parent is repaired,
   * sub-workflows are aborted and the restarted workflow is actuated last.
   */
  def restartWorkflow(transaction: Transaction, workflow: Workflow): Result[List[EntityInstanceContainer]] = {
    if (workflow.state.canRestart) {
      logger.debug(s"Restarting ${workflow.describe}.")

      val (newWorkflow, abortedTasks) = userTaskService.abortOngoingUserTasks(transaction, workflow)

      val restarted = workflowStateProcessor.processState(transaction, newWorkflow.restart())
      workflowRepository.persistWorkflow(transaction, restarted)

      // The check reads the state from before the restart, because the restarted workflow no
      // longer carries the Failed or Aborted state.
      if (workflow.state.isFailed || workflow.state.isAborted) {
        putParentWorkflowIntoProgressWhenFailed(transaction, restarted)
      }

      val subWorkflowAbortReason = s"Aborted because the parent ${workflow.describe} is restarted"
      // Sub-workflow IDs come from the activities of the workflow as it was before the restart.
      abortOngoingSubWorkflowsWhen(transaction, workflow, subWorkflowAbortReason, !_.isFinal)

      backend.actuateWorkflow(transaction, restarted)

      logger.debug(s"${restarted.describe} restarted successfully")
      OK(restarted :: abortedTasks)
    }
    else workflow.state match {
      // Incompatible and Aborted workflows get a "not allowed" error; other states that cannot
      // restart get a "not available" error.
      case _: Incompatible | _: Aborted => TechError(s"Restart is not allowed for ${workflow.describe}.")
      case _ =>  TechError(s"Restart action is not available for ${workflow.describe} in '${workflow.state}' state.")
    }
  }

  def retryWorkflow(transaction: Transaction, workflow: Workflow): Result[List[EntityInstanceContainer]] = {
    workflow.state match {
      // Nothing is persisted here, and no entity is returned as changed.
      case _: Incompatible => // Same as just calling actuate
        backend.actuateWorkflow(transaction, workflow)
        OK(List.empty)

      case _: Failed =>
        logger.debug(s"Retrying ${workflow.describe}.")

        // workflow.retry gets a function that builds the runtime activity from its definition
        // through activityFactory and lets it produce the retried activity.
        val retried = workflow.retry {
          a => activityFactory.create(a.definition).retry(transaction, workflow, a)
        }

        // Unlike the other actions, the retried workflow is persisted without going through
        // processState.
        workflowRepository.persistWorkflow(transaction, retried)

        putParentWorkflowIntoProgressWhenFailed(transaction, retried)

        val subWorkflowAbortReason = s"Aborted because the parent ${workflow.describe} is retried"
        // Only sub-workflows that are themselves Failed are aborted; ongoing healthy sub-workflows
        // are kept.
        abortOngoingSubWorkflowsWhen(transaction, workflow, subWorkflowAbortReason, _.isFailed)

        backend.actuateWorkflow(transaction, retried)

        logger.debug(s"${retried.describe} retried successfully")
        OK(List(retried))

      case _ => TechError(s"Retry action is not available for ${workflow.describe} in '${workflow.state.toString}' state.")
    }
  }

  def continueWorkflow(transaction: Transaction, workflow: Workflow): Result[List[EntityInstanceContainer]] = {
    workflow.state match {
      // Only an Incompatible workflow whose state allows continuing is accepted; ongoing user
      // tasks are migrated instead of aborted.
      case _: Incompatible if workflow.state.canContinue =>
        logger.debug(s"Continuing ${workflow.describe}.")

        val (newWorkflow, migratedTasks) = userTaskService.migrateOngoingUserTasksOnContinue(transaction, workflow)

        val continued = workflowStateProcessor.processState(transaction, newWorkflow.continue())
        workflowRepository.persistWorkflow(transaction, continued)

        backend.actuateWorkflow(transaction, continued)

        logger.debug(s"${continued.describe} continued successfully")
        OK(continued :: migratedTasks)

      case _: Incompatible => TechError(s"Continue is not allowed for ${workflow.describe}.")
      case _ => TechError(s"Continue action is not available for ${workflow.describe} in '${workflow.state.toString}' state.")
    }
  }

  /**
   * activityName must be the definition's qualified name, a dot and the activity name. For
   * example, qualifiedName "orders.Main" and activity "approve" match "orders.Main.approve". Only
   * suspended matching activities that have no actionTime yet count as waiting.
   */
  def notifyWorkflow(transaction: Transaction, workflow: Workflow, activityName: String, userId: Option[EntityId]): Result[Boolean] = {
    // This cannot wake up an activity from PAUSED. Is this ok?
    workflow.state match {
      case InProgress => {
        val matchesActivity: PartialFunction[WorkflowActivityDefinition, WaitForNotificationActivityDefinition] = {
          case a: WaitForNotificationActivityDefinition if s"${workflow.definition.qualifiedName}.${a.name}" == activityName => a
        }

        // Retrieving waiting activity
        val waitingActivities = workflow.current.filter(
          activity =>
            activity.state.isSuspended &&
              activity.actionTime.isEmpty &&
              activity.eitherIdOrDefinition.exists(matchesActivity.isDefinedAt))

        // With nothing waiting, the result depends on the model. If the definition has no such
        // activity at all, the call fails. If the activity exists but is not waiting now, the
        // result is OK(false).
        if (waitingActivities.isEmpty) {
          if (workflow.definition.currentModel.collectFirstActivity(matchesActivity).isEmpty) {
            logger.error(s"Cannot find waiting activity named '$activityName' of ${workflow.describe}.")
            TechError(s"Cannot find waiting activity named '$activityName'.")
          }
          else {
            logger.debug(s"The activity named '$activityName' is not waiting currently in ${workflow.describe}.")
            OK(false)
          }
        }
        else {
          // userId None is logged as "system user".
          logger.debug(s"Notifying the waiting activity named '$activityName' of ${workflow.describe} for ${userId.fold("system user")(id => s"user with ID $id")}.")

          // Mark found activities done
          val updatedWorkflow = waitingActivities.foldLeft(workflow)(
            (currentWorkflow, activity) =>
              currentWorkflow.withActivity(activity.withActionBy(userId))
          )

          // Persisted first, then actuated by ID, so the backend picks up the stored action.
          workflowRepository.persistWorkflow(transaction, updatedWorkflow)
          backend.actuateWorkflowById(transaction, updatedWorkflow.id)

          OK(true)
        }
      }

      // Completed and Aborted workflows report a user-facing error. Any other non-running state,
      // such as Paused or Failed, is skipped with OK(false).
      case Completed | _: Aborted =>
        logger.warn(s"Notifying activity named '$activityName' is not available for ${workflow.describe} in '${workflow.state}' state.")
        UserError(translatableTexts.cantNotifyWorkflowWrongState, workflow.state.toString)

      case _ =>
        logger.warn(s"Notifying activity named '$activityName' is skipped for ${workflow.describe} in '${workflow.state}' state.")
        OK(false)
    }
  }

  /**
   * Pausing by ID is treated as a definition-lock pause, carrying the lock reason.
   */
  def pauseWorkflow(transaction: Transaction, workflowId: EntityId): Result[List[EntityInstanceContainer]] = {
    getWorkflow(transaction, workflowId)
      .flatMap(pauseWorkflow(transaction, _, DefinitionLockPause))
  }

  def pauseWorkflow(
    transaction: Transaction,
    workflow: Workflow,
    pauseType: WorkflowService.PauseType = ManualPause
  ): Result[List[EntityInstanceContainer]] = {
    // The current state is passed as prevState, so a later unpause by ID can restore it. Tasks are
    // paused after the workflow is persisted.
    def pause(reason: Option[String], prevState: WorkflowState): Result[List[EntityInstanceContainer]] = {
      logger.debug(s"Pausing ${workflow.describe} ${reason.map(r => s" with reason: $r").getOrElse("")}")

      val paused = workflowStateProcessor.processState(transaction, workflow.pause(reason, prevState))
      workflowRepository.persistWorkflow(transaction, paused)

      val (_, pausedTasks) = userTaskService.pauseOngoingUserTasks(transaction, paused)

      logger.debug(s"${paused.describe} paused successfully.")
      OK(paused :: pausedTasks)
    }

    (pauseType, workflow.state) match {
      // A definition lock may pause an Incompatible or InProgress workflow, or re-pause one that
      // is Paused with no value set.
      case (
        DefinitionLockPause,
        _: Incompatible | InProgress | Paused(None)
        ) => pause(pauseType.reason, workflow.state)

      // A manual pause is only possible from InProgress.
      case (ManualPause, InProgress) => pause(pauseType.reason, workflow.state)

      case (pauseType, state) =>
        TechError(s"Pause action is not available for ${workflow.describe} in '${(pauseType, state)}' state.")
    }
  }

  /**
   * The target state is the stored previous state, or InProgress when none is stored.
   */
  def unpauseWorkflow(transaction: Transaction, workflowId: EntityId): Result[List[EntityInstanceContainer]] = {
    getWorkflow(transaction, workflowId)
      .flatMap { workflow: Workflow => unpauseWorkflow(transaction, workflow, workflow.previousState.getOrElse(InProgress)) }
  }

  def unpauseWorkflow(transaction: Transaction, workflow: Workflow, toState: WorkflowState): Result[List[EntityInstanceContainer]] = {
    workflow.state match {
      case Paused(_) =>
        logger.debug(s"Unpausing ${workflow.describe} with state $toState")

        val unpaused = workflowStateProcessor.processState(transaction, workflow.unpause(toState))
        workflowRepository.persistWorkflow(transaction, unpaused)

        // When the target is itself a paused state, user tasks stay paused.
        val (newWorkflow, unpausedTasks) = if (toState.isPaused) (unpaused, Nil) else userTaskService.unpauseOngoingUserTasks(transaction, unpaused)

        // The workflow returned by the task service is actuated, while the result lists the
        // workflow from before the task update.
        backend.actuateWorkflow(transaction, newWorkflow)

        logger.debug(s"${unpaused.describe} unpaused successfully")
        OK(unpaused :: unpausedTasks)

      case _ =>
        TechError(s"Unpause action is not available for ${workflow.describe} in '${workflow.state}' state.")
    }
  }

  private def getWorkflow(transaction: Transaction, workflowId: EntityId) =
    // Converts the repository's Either into a Result, so a failed lookup flows through flatMap as
    // an error.
    FromEither(workflowRepository.getWorkflow(transaction.transactionContext, workflowId)).toResult

  /**
   * Lookup failures for the parent are dropped through toOption, so a missing parent silently does
   * nothing.
   */
  private def putParentWorkflowIntoProgressWhenFailed(transaction: Transaction, workflow: Workflow): Unit = {
    def resolveSubWorkflowActivity(workflow: Workflow, subWorkflowId: EntityId): Option[Workflow] = {
      // The parent activity whose subWorkflowId is this child is moved back to ActivitySuspended,
      // so it waits for the child again.
      workflow
        .current.find(_.subWorkflowId.contains(subWorkflowId))
        .map(callWorkflowActivity => workflow.withActivity(callWorkflowActivity.transitionTo(WorkflowActivityState.ActivitySuspended)))
    }

    workflow.parentWorkflowId
      .flatMap(
        parentId => workflowRepository.getWorkflow(transaction.transactionContext, parentId).toOption)
      .flatMap(
        parentWorkflow => resolveSubWorkflowActivity(parentWorkflow, workflow.id))
      .foreach(putWorkflowIntoProgressWhenFailed(transaction, _))
  }

  def putWorkflowIntoProgressWhenFailed(transaction: Transaction, workflow: Workflow): Workflow = {
    // Only a Failed workflow with no failed current activity is resolved. For example, once a
    // child is retried, a parent whose only failure was the call activity becomes InProgress. The
    // check then recurses to the grandparent.
    if (workflow.state.isFailed && !workflow.current.exists(_.state.isFailed)) {
      val newWorkflow = workflowStateProcessor.processState(transaction, workflow.resolveFailure())
      val persistedWorkflow = workflowRepository.persistWorkflow(transaction, newWorkflow)
      if (persistedWorkflow.state.isInProgress) {
        putParentWorkflowIntoProgressWhenFailed(transaction, persistedWorkflow)
      }
      persistedWorkflow
    } else workflow
  }

  def abortOngoingSubWorkflowsWhen(transaction: Transaction, workflow: Workflow, reason: String, abortWhen: WorkflowState => Boolean): Unit = {
    // Each current activity is checked for a sub-workflow.
    workflow.current.foreach(abortOngoingSubWorkflowsWhen(transaction, _, reason, abortWhen))
  }

  def abortOngoingSubWorkflowsWhen(transaction: Transaction, activity: WorkflowActivity, reason: String, abortWhen: WorkflowState => Boolean): Unit = {
    // This does nothing unless the configuration enables sub-workflow aborts. Sub-workflows whose
    // state fails abortWhen, or which cannot be loaded, are left alone.
    if (workflowConfiguration.abortSubWorkflowsOnActivityAbort) {
      activity.subWorkflowId
        .flatMap(workflowRepository.getWorkflow(transaction.transactionContext, _).toOption)
        .filter(wf => abortWhen(wf.state))
        .foreach(abortWorkflow(transaction, _, reason, actuateParent = false))
    }
  }
}

object WorkflowService {
  /**
   * reason is passed to Workflow.pause and appears in the pause log message.
   */
  sealed trait PauseType {
    def reason: Option[String] = None
  }
  case object ManualPause extends PauseType
  case object DefinitionLockPause extends PauseType {
    override def reason: Option[String] = Some("Workflow definition is locked.")
  }
}
