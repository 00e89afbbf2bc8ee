/*
 * Runs the microflows attached to a user task (user targeting, on-created and on-state-changed)
 * and writes their outcome back to the task and its workflow. Each public entry point first
 * resolves the task, its workflow and the activity that references the task, without locking. It
 * then runs the microflow inside a transaction wrapped in Try, and any Left is recorded on the
 * task in a separate transaction. Writes go through resolveObjectsForUpdate, which locks the
 * workflow before re-reading the task, and through activateActivityAndWorkflowWhenNecessary, which
 * moves a failed activity back to a live state. The backend actuates the workflow only when the
 * resulting workflow state is in progress.
 */
package com.dravivo.workflows.external.actions

import java.util.Date

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.{MicroflowBasedUserTarget, MicroflowCallSettings, UserTaskActivityDefinition}
import com.dravivo.workflows.engine.WorkflowStateProcessor
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance._
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.tasks.{UserTask, UserTaskProcessingState, UserTaskRepository, UserTaskState}

import scala.util.Try

/**
  * Triggers for handling user-tasks.
  */
class UserTaskActions(logger: Logger
                      , workflowRepository: WorkflowRepository
                      , userTaskRepository: UserTaskRepository
                      , transactionManager: TransactionManager
                      , backend: Backend
                      , workflowStateProcessor: WorkflowStateProcessor
                      , defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]
                      , microflowCaller: MicroflowCaller) {

  /**
   * Entry point for the targeting step. The activity must be suspended; otherwise the message
   * becomes a DravivoRuntimeException and the microflow never runs.
   */
  def determineTargetUsers(workflowContext: ExecutionContext, taskId: EntityId): Unit = {
    val actionResult = resolveObjects(workflowContext, taskId)
      .toLeftWhen {
        case (wf, a, _) if !a.state.isSuspended => s"Activity ${a.definition.describe} of workflow ${wf.describe} is in state ${a.state}, expected 'Suspended'."
      }
      .leftMap(message => new DravivoRuntimeException(s"Error while executing user-targeting-microflow: $message"))
      .flatMap {
        case (workflow, activity, task) =>
          runTargetUserDeterminationMicroflow(workflowContext, workflow, activity, task)
      }
    // Any Left, from resolving or from the microflow, is recorded in a transaction of its own with
    // the default OnStateChange processing state. The exception is logged and never rethrown.
    actionResult.left
      .foreach { t =>
        transactionManager.withTransaction(workflowContext) { transaction =>
          storeFailureOnTask(transaction, taskId, t.getMessage) match {
            case Right(_) => logger.error(s"Error while executing target-user-determination microflow: ${t.getMessage}.", t)
            // Storing can fail when the task is missing, already failed or not owned by its
            // workflow; that case only logs a warning.
            case Left(m) => logger.warn(s"Error while storing failure during executing target-user-determination ignored. Reason: $m", t)
          }
        }
      }
  }


  /**
   * Same suspended-activity check and failure handling as determineTargetUsers, but runs the
   * on-created microflow.
   */
  def handleOnCreatedEvent(workflowContext: ExecutionContext, taskId: EntityId): Unit = {
    val actionResult = resolveObjects(workflowContext, taskId)
      .toLeftWhen { case (wf, a, _) if !a.state.isSuspended => s"Activity ${a.definition.describe} of workflow ${wf.describe} is in state ${a.state}, expected 'Suspended'." }
      .leftMap(message => new DravivoRuntimeException(s"Error while executing user-targeting-microflow: $message"))
      .flatMap { case (workflow, activity, task) => runOnCreatedEventMicroflow(workflowContext, workflow, activity, task) }
    actionResult.left.foreach { t =>
      transactionManager.withTransaction(workflowContext) { transaction =>
        storeFailureOnTask(transaction, taskId, t.getMessage) match {
          case Right(_) => logger.error(s"Error while executing on-create microflow: ${t.getMessage}.", t)
          case Left(m) => logger.warn(s"Error while storing failure during executing on-create microflow ignored. Reason: $m", t)
        }
      }
    }
  }

  /**
   * Unlike the other entry points, this one skips the suspended check and passes
   * allowNonExistingWorkflow, so a workflow whose definition doesn't resolve is still accepted.
   * Failures are stored with OnStateChangeHandled.
   */
  def handleOnStateChangedEvent(workflowContext: ExecutionContext, taskId: EntityId): Unit = {
    val actionResult = resolveObjects(workflowContext, taskId, allowNonExistingWorkflow = true)
      .leftMap(message => new DravivoRuntimeException(s"Error while executing user-targeting-microflow: $message"))
      .flatMap { case (workflow, activity, task) => runOnStateChangedEventMicroflow(workflowContext, workflow, activity, task) }

    actionResult.left.foreach { t =>
      transactionManager.withTransaction(workflowContext) { transaction =>
        storeFailureOnTask(transaction, taskId, t.getMessage, UserTaskProcessingState.OnStateChangeHandled, allowNonExistingWorkflow = true) match {
          case Right(_) => logger.error(s"Error while executing on-state-changed microflow: ${t.getMessage}.", t)
          case Left(m) => logger.warn(s"Error while storing failure during executing on-state-changed microflow ignored. Reason: $m", t)
        }
      }
    }
  }

  /**
   * Read-only lookup that runs task, then workflow (lockForUpdate = false), then the activity
   * whose userTaskId is this task. The first missing piece ends the chain as a Left carrying its
   * message.
   */
  private def resolveObjects(context: ExecutionContext
                             , taskId: EntityId
                             , allowNonExistingWorkflow: Boolean = false): Either[String, (Workflow, WorkflowActivity, UserTask)] = {
    userTaskRepository.getTask(context, taskId)
      .toRight(s"Can't find task with id $taskId.")
      .flatMap { task =>
        workflowRepository.getWorkflow(context, task.workflowId, lockForUpdate = false, allowNonExistingDefinition = allowNonExistingWorkflow)
          .flatMap { workflow =>
            findActivityForTask(workflow, task).map(activity => (workflow, activity, task))
          }
      }
  }

  /**
   * Reads the task only to learn its workflow id. The overload then locks that workflow and reads
   * the task again, so the copy used for updates is read while the lock is held.
   */
  private def resolveObjectsForUpdate(context: ExecutionContext, taskId: EntityId, allowNonExistingWorkflow: Boolean): Either[String, (Workflow, WorkflowActivity, UserTask)] = {
    userTaskRepository.getTask(context, taskId)
      .toRight(s"Can't find task with id $taskId.")
      .map(_.workflowId)
      .flatMap(resolveObjectsForUpdate(context, _, taskId, allowNonExistingWorkflow))
  }

  private def resolveObjectsForUpdate(context: ExecutionContext
                              , workflowId: EntityId
                              , taskId: EntityId
                              , allowNonExistingWorkflow: Boolean = false): Either[String, (Workflow, WorkflowActivity, UserTask)] = {

    // The workflow is locked first. The task is then reloaded and must point back to this
    // workflowId, otherwise the result is Left "Task does not belong to workflow!".
    workflowRepository.getWorkflow(context, workflowId, lockForUpdate = true, allowNonExistingDefinition = allowNonExistingWorkflow)
      .flatMap { workflow =>
        userTaskRepository.getTask(context, taskId)
          .toRight(s"Can't find task with id $taskId.")
          .toLeftWhen { case task if task.workflowId != workflowId => "Task does not belong to workflow!" }
          .flatMap { task =>
            findActivityForTask(workflow, task).map(activity => (workflow, activity, task))
          }
      }
  }

  private def runTargetUserDeterminationMicroflow(workflowContext: ExecutionContext
                                                  , workflow: Workflow
                                                  , activity: WorkflowActivity
                                                  , task: UserTask): Either[Throwable, Unit] = {
    // Precondition: the activity definition must be a UserTaskActivityDefinition. The cast runs
    // before the Try below, so a mismatch throws rather than becoming a Left.
    val definition = activity.definition.asInstanceOf[UserTaskActivityDefinition]

    // Lazy, so the description string is built only when a log line or error message actually uses
    // it.
    lazy val desc: String = s"user targeting microflow for task '${task.id}' of activity ${definition.describe} for workflow ${workflow.describe}"

    // Only microflow-based targeting can be executed here; any other kind yields a Left and no
    // transaction is opened.
    val userTargetingEither: Either[Throwable, MicroflowBasedUserTarget] = definition.userTargeting match {
      case targeting: MicroflowBasedUserTarget => Right(targeting)
      case _ => Left(new DravivoRuntimeException(s"Can not execute task: $desc is not configured."))
    }

    userTargetingEither
      .flatMap(userTargeting => {
        logger.debug(s"Starting $desc.")
        // Try turns any exception inside the transaction, including one from the microflow, into a
        // Left through toEither.
        Try {
          transactionManager.withTransaction(workflowContext) { transaction =>
            val variableMap = WorkflowVariableMap.createUserTaskMap(workflow, task)
            val userIds = microflowCaller.executeMicroflowForUserIds(workflowContext, variableMap, userTargeting.microflowCallSettings)
            // An empty user list marks the task failed and yields false, so nothing is actuated on
            // this branch. storeFailureOnTask still actuates the workflow itself when that
            // workflow is in progress.
            val triggerWorkflow = if (userIds.isEmpty) {
              storeFailureOnTask(transaction, task.id, "No users returned by user targeting microflow.") match {
                case Right(_) => logger.warn(s"${desc.capitalize} resulted in no target users.")
                case Left(m) => logger.error(s"Error while storing that the $desc resulted in no target users. Reason: $m")
              }
              false
            } else {
              // Right(true) only when the users were stored and the workflow is in progress
              // afterwards. A Left, such as a task that is already targeted, is logged and counts
              // as false.
              val result = storeUserIdsOnTask(transaction, workflow.id, task.id, userIds)
              result match {
                case Right(_) => logger.trace(s"The $desc completed successfully.")
                case Left(m) => logger.warn(s"Results for $desc ignored. Reason: $m")
              }
              result.getOrElse(false)
            }
            // Actuation shares the microflow's transaction, after the task update has been
            // persisted.
            if (triggerWorkflow) {
              backend.actuateWorkflow(transaction, workflow)
            }
          }
        }.toEither
      })
  }

  private def runOnCreatedEventMicroflow(workflowContext: ExecutionContext
                                         , workflow: Workflow
                                         , activity: WorkflowActivity
                                         , task: UserTask): Either[Throwable, Unit] = {
    val definition = activity.definition.asInstanceOf[UserTaskActivityDefinition]

    lazy val desc: String = s"on-create microflow for task '${task.id}' of activity ${definition.describe} for workflow ${workflow.describe}"

    // An activity without an on-created microflow yields a Left, which the caller stores as a task
    // failure.
    definition.onCreated
      .toRight(new DravivoRuntimeException(s"${desc.capitalize} is not configured."))

      .flatMap(callSettings => {
        logger.debug(s"Starting $desc.")
        Try {
          transactionManager.withTransaction(workflowContext) { transaction =>
            val variableMap = WorkflowVariableMap.createUserTaskMap(workflow, task)
            microflowCaller.executeMicroflow(workflowContext, variableMap, callSettings)
            // The task moves to OnCreateHandled. If its activity had failed, the activity is moved
            // to ActivitySuspended and the workflow is re-evaluated.
            val workflowState = changeTaskProcessingState(transaction, workflow.id, task.id, UserTaskProcessingState.OnCreateHandled)
            workflowState match {
              case Right(_) => logger.trace(s"${desc.capitalize} completed successfully.")
              case Left(msg) => logger.warn(s"Putting task into progress after executing $desc failed. Reason: $msg")
            }

            // A Left from the state change makes exists false, so the workflow is not actuated.
            if (workflowState.exists(_.isInProgress)) {
              backend.actuateWorkflow(transaction, workflow)
            }
          }
        }.toEither
      })
  }

  private def runOnStateChangedEventMicroflow(workflowContext: ExecutionContext
                                              , workflow: Workflow
                                              , activity: WorkflowActivity
                                              , task: UserTask): Either[Throwable, Unit] = {
    lazy val desc: String = s"on-state-changed microflow for task '${task.id}' in state ${task.state} of activity $activity for workflow ${workflow.describe}"

    // the activity definition can have its own on-state-change handler; when only the activity id is known, the default handler is used.
    val onStateChangedHandler: Option[MicroflowCallSettings] = activity.eitherIdOrDefinition match {
      case Right(utad: UserTaskActivityDefinition) => utad.onStateChanged
      case Left(_) => defaultUserTaskOnStateChangeHandler
      // A Right holding any other definition type lands here, and the resulting None is reported
      // as not configured.
      case _ => None
    }

    onStateChangedHandler
      .toRight(new DravivoRuntimeException(s"${desc.capitalize} is not configured."))
      .flatMap(callSettings => {
        logger.debug(s"Starting $desc.")
        Try {
          transactionManager.withTransaction(workflowContext) { transaction =>
            val variableMap = WorkflowVariableMap.createUserTaskMap(workflow, task)
            microflowCaller.executeMicroflow(workflowContext, variableMap, callSettings)
            // The choice uses the workflow as read before locking: OnStateChangeHandled while it
            // is in progress, Ready otherwise.
            val workflowState = changeTaskProcessingState(
              transaction
              , workflow.id
              , task.id
              , processingState = if (workflow.state.isInProgress) UserTaskProcessingState.OnStateChangeHandled else UserTaskProcessingState.Ready)
            workflowState match {
              case Right(_) => logger.trace(s"${desc.capitalize} completed successfully.")
              case Left(msg) => logger.warn(s"Putting task into progress after executing $desc failed. Reason: $msg")
            }

            // Deletes the task when the workflow ended aborted or failed, or when the task itself
            // is aborted.
            if (shouldDelete(workflowState, task)) {
              userTaskRepository.deleteTask(transaction, task)
            }

            // Checked after the deletion, against the state returned by the locked update rather
            // than the earlier read.
            if (workflowState.exists(_.isInProgress)) {
              backend.actuateWorkflow(transaction, workflow)
            }
          }
        }.recover {
          // Only errors from a run for an already failed task are absorbed. The error is logged,
          // then a fresh transaction resets the task to Ready and deletes it. Any other exception
          // stays a Failure and reaches the caller as a Left.
          case t if task.state.isFailed =>
            logger.error(
              s"Error while executing $desc is not stored on workflow as this execution was already processing a failure."
              , t)
            transactionManager.withTransaction(workflowContext) { transaction =>
              changeTaskProcessingState(transaction, workflow.id, task.id, UserTaskProcessingState.Ready)
              userTaskRepository.deleteTask(transaction, task)
            }
        }.toEither
      })
  }

  /**
   * A Left never deletes. Examples: workflow Aborted gives true whatever the task; workflow in
   * progress with an aborted task gives true; workflow in progress with a task not aborted gives
   * false.
   */
  private def shouldDelete(workflowState: Either[String, WorkflowState], task: UserTask) = {
    workflowState.exists({
      case _ : WorkflowState.Aborted | _ : WorkflowState.Failed => true
      case _ => task.state.isAborted
    })
  }

  /**
   * A non-empty targetedUsers list is never overwritten, so a repeated targeting run yields a
   * Left. Otherwise the ids are stored, the task is marked Targeted and the result says whether
   * the workflow is in progress.
   */
  private def storeUserIdsOnTask(transaction: Transaction, workflowId: EntityId, taskId: EntityId, userIds: List[EntityId]): Either[String, Boolean] = {
    resolveObjectsForUpdate(transaction.transactionContext, workflowId, taskId)
      .toLeftWhen { case (_, _, task) if task.targetedUsers.nonEmpty => s"Task with id $taskId already has targeted users." }
      .map { case (workflow, activity, task) =>
        userTaskRepository.persistTask(transaction, task.copy(targetedUsers = userIds, processingState = UserTaskProcessingState.Targeted))
        // A failed activity is brought back as ActivityStarted here, whereas
        // changeTaskProcessingState uses ActivitySuspended.
        activateActivityAndWorkflowWhenNecessary(transaction, workflow, activity, WorkflowActivityState.ActivityStarted).isInProgress
      }
  }

  /**
   * Accepts a workflow whose definition doesn't resolve. It returns the workflow state after any
   * reactivation so callers can decide whether to actuate.
   */
  private def changeTaskProcessingState(transaction: Transaction, workflowId: EntityId, taskId: EntityId, processingState: UserTaskProcessingState): Either[String, WorkflowState] = {
    resolveObjectsForUpdate(transaction.transactionContext, workflowId, taskId, allowNonExistingWorkflow = true)
      .map { case (workflow, activity, task) =>
        userTaskRepository.persistTask(transaction, task.copy(processingState = processingState))
        activateActivityAndWorkflowWhenNecessary(transaction, workflow, activity, WorkflowActivityState.ActivitySuspended)
      }
  }

  /**
   * activityState is a state constructor taking a Date, such as
   * WorkflowActivityState.ActivityStarted, and is handed to transitionTo.
   */
  private def activateActivityAndWorkflowWhenNecessary(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity, activityState: Date => WorkflowActivityState): WorkflowState = {
    // A failed activity is moved to the given state and the updated workflow is persisted; otherwise nothing changes.
    if (activity.state.isFailed) {
      val updatedActivity = activity.transitionTo(activityState)
      val updatedWorkflow = workflow.withActivity(updatedActivity)

      // Example: if the workflow is still failed after the transition and current is None,
      // resolveFailure is applied and the result is processed. If a current activity is still
      // failed, the updated workflow is kept as is.
      val resultWorkflow = if (updatedWorkflow.state.isFailed && !updatedWorkflow.current.exists(_.state.isFailed)) {
        // If the workflow is failed and no current activity is failed (or there is no current activity), we have to process the failure ourselves
        workflowStateProcessor.processState(transaction, updatedWorkflow.resolveFailure)
      } else {
        updatedWorkflow
      }

      // Persisted in the caller's transaction; callers use the returned state to decide on
      // actuation.
      workflowRepository.persistWorkflow(transaction, resultWorkflow)
      resultWorkflow.state
    } else {
      // A non-failed activity leaves both the workflow and the repository untouched.
      workflow.state
    }
  }

  /**
   * Rejects a task that is already failed, so the first recorded error stays. Otherwise the task
   * becomes Failed with the reason, the given processing state (default OnStateChange) and an end
   * time of now.
   */
  private def storeFailureOnTask(transaction: Transaction, taskId: EntityId, reason: String, processingState: UserTaskProcessingState = UserTaskProcessingState.OnStateChange, allowNonExistingWorkflow: Boolean = false): Either[String, Unit] = {
    resolveObjectsForUpdate(transaction.transactionContext, taskId, allowNonExistingWorkflow)
      .toLeftWhen { case (_, _, task) if task.state.isFailed => s"Task with id $taskId is already failed." }
      .map { case (workflow, _, task) =>
        userTaskRepository.persistTask(transaction, task.copy(state = UserTaskState.Failed(error = reason), processingState = processingState, endTime = Some(new Date())))
        // The if has no else, so the Right carries Unit whether or not the workflow was actuated.
        if (workflow.state.isInProgress) backend.actuateWorkflow(transaction, workflow)
      }
  }

  /**
   * Searches the current activity first, then every activity in activityMap, and returns the first
   * whose userTaskId equals the task id.
   */
  private def findActivityForTask(workflow: Workflow, task: UserTask): Either[String, WorkflowActivity] = {
    (workflow.current :++ workflow.activityMap.values)
      .find(_.userTaskId.contains(task.id))
      .toRight(s"Can't find activity for task with id '${task.id}' in workflow ${workflow.describe}.")
  }

}

/**
 * The seam through which this class runs microflows; exceptions from either method are turned into
 * a Left by the caller's Try.
 */
trait MicroflowCaller {

  /**
   * Used for targeting; callers treat an empty list as a failure of the task.
   */
  def executeMicroflowForUserIds(executionContext: ExecutionContext, variableMap: VariableMap, microflowCallSettings: MicroflowCallSettings): List[EntityId]

  /**
   * Used for on-created and on-state-changed handlers; there is no result, so only a thrown
   * exception signals failure.
   */
  def executeMicroflow(executionContext: ExecutionContext, variableMap: VariableMap, microflowCallSettings: MicroflowCallSettings): Unit
}
