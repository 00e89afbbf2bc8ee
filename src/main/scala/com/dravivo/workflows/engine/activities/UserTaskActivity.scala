/*
 * Drives one workflow user-task activity through the lifecycle of its UserTask. It creates the
 * task, targets users, queues on-created and on-state-changed microflows through the backend,
 * evaluates outcomes and finally continues along the chosen outgoing flow. execute finds or
 * registers the task and hands it to handleTaskLifecycle, a tail-recursive state machine keyed on
 * activity state, task state and task processing state. Each step either advances the task in
 * memory and recurses, or persists it through the task repository and returns a result. A Suspend
 * result means a later execute call picks the task up again from the repository. retry rebuilds a
 * fresh activity that carries over the previous outcomes and task.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.UserConstraint
import com.dravivo.workflows.definition.activities.{MicroflowBasedUserTarget, NoConstraintUserTarget, OutcomeBasedFlow, SystemUserXPathConstraintBasedUserTarget, UserTaskActivityDefinition}
import com.dravivo.workflows.external.{Backend, EntityId, ExecutionContext, Logger, Transaction, VariableMap, WorkflowStorageRepository}
import com.dravivo.workflows.instance.domainmodel.{WorkflowActivityUserTaskOutcomeEntity => UserTaskOutcomeEntity}
import com.dravivo.workflows.instance.{ActivityOutcome, Workflow, WorkflowActivity, WorkflowRepository, WorkflowVariableMap}
import com.dravivo.workflows.instance.WorkflowActivityState.{ActivityStarted, ActivitySuspended}
import com.dravivo.workflows.internal.Result
import com.dravivo.workflows.tasks.{UserTask, UserTaskCompletionHandler, UserTaskCompletionType, UserTaskProcessingState, UserTaskRepository, UserTaskState}

import java.util.Date
import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

/**
 * Executor bound to a single user-task activity definition; the repositories and backend are used
 * for task storage and for queuing microflows.
 */
case class UserTaskActivity(
  logger: Logger,
  backend: Backend,
  workflowRepository: WorkflowRepository,
  workflowStorageRepository: WorkflowStorageRepository,
  taskRepository: UserTaskRepository,
  definition: UserTaskActivityDefinition)
  extends WorkflowActivityExecutor {

  import WorkflowActivityExecutionResult._

  /**
   * Only started or suspended activities are processed; any other activity state yields Suspend
   * without touching the task.
   */
  override def execute(
    transaction: Transaction,
    workflow: Workflow,
    activity: WorkflowActivity
  ): WorkflowActivityExecutionResult = {
    // Logs with workflow and activity context and wraps the message in an Error result.
    def error(message: String) = {
      logger.error(s"${workflow.describe} couldn't execute '${definition.describe}'. $message")
      Error(message)
    }

    activity.state match {
      // On a started activity an existing task is reused with its completion type refreshed;
      // otherwise a new task is inserted and linked to the activity before the lifecycle runs.
      case ActivityStarted(_) =>
        getUserTask(transaction, activity)
          .map(updateCompletionType(transaction, workflow, _)) match {
          case Some(task) =>
            handleTaskLifecycle(transaction, workflow, activity, task)
          case None =>
            val newTask = registerUserTask(transaction, workflow)
            handleTaskLifecycle(transaction, workflow, activity.withUserTask(newTask), newTask)
        }

      // A suspended activity must already have its task; if the lookup fails the result is an
      // Error rather than creating a new task.
      case ActivitySuspended(_) =>
        getUserTask(transaction, activity)
          .map(updateCompletionType(transaction, workflow, _))
          .toRight("Couldn't find the associated user task.")
          .map(task => handleTaskLifecycle(transaction, workflow, activity, task)) match {
          case Right(result) => result
          case Left(message) => error(message)
        }

      case _ => WorkflowActivityExecutionResult.Suspend
    }
  }

  /**
   * Builds a replacement activity linked to the old one, carrying migrated copies of the recorded
   * task outcomes; if the old activity has no findable task, the new activity gets none.
   */
  override def retry(
    transaction: Transaction,
    workflow: Workflow,
    activity: WorkflowActivity
  ): WorkflowActivity = {
    logger.debug(s"Retrying ${activity.definition.describe}.")
    val outcomes = UserTaskOutcomeEntity.findByActivity(workflowStorageRepository,
      transaction.transactionContext, activity.entityWrapper
    ) map (UserTaskOutcomeEntity.createMigrationCopy(transaction, _))

    val newActivity = workflow
      .createActivity(activity.definition)
      .withPrevious(activity)
      .withNewActivityTaskOutcomes(outcomes)

    // The old task is reused and re-persisted in a state that matches whether the old activity had
    // already produced an outcome.
    getUserTask(transaction, activity) map { userTask => activity.outcome match {
      // If the activity already had been completed, complete the new one as well
      case Some(outcome) =>
        // A completed activity keeps its outcome, and the task is set to Completed/OnStateChange
        // so the lifecycle re-fires the state-change handling and then continues.
        val newUserTask = taskRepository.persistTask(transaction, userTask.copy(
          state = UserTaskState.Completed,
          processingState = UserTaskProcessingState.OnStateChange
        ))
        newActivity
          .withUserTask(newUserTask)
          .withOutcome(outcome.id, outcome.name)

      // An unfinished task restarts as Created; it is marked Targeted when users were already
      // targeted, so targeting is not repeated, and Ready otherwise so targeting runs again.
      case None =>
        val newUserTask = taskRepository.persistTask(transaction, userTask.copy(
          state = UserTaskState.Created,
          processingState =
            if (userTask.targetedUsers.nonEmpty) UserTaskProcessingState.Targeted
            else UserTaskProcessingState.Ready
        ))
        newActivity
          .withUserTask(newUserTask)
    }} getOrElse newActivity
  }

  /**
   * Each case either returns an updated task into the next recursion step or persists and returns
   * a result, so one call can move a task through several states within the same transaction.
   */
  @tailrec
  private def handleTaskLifecycle(
    transaction: Transaction, workflow: Workflow, activity: WorkflowActivity, userTask: UserTask
  ): WorkflowActivityExecutionResult = {
    logger.trace(s"Handling task lifecycle for task ${userTask.id} (state '${userTask.state}' - '${userTask.processingState}') of activity ${definition.describe} (state: '${activity.state}') of ${workflow.describe}")
    (activity.state, userTask.state, userTask.processingState) match {
      // Targeting only starts for a started activity; a Created/Ready task on a suspended activity
      // falls through to the final Suspend case.
      case (ActivityStarted(_), UserTaskState.Created, UserTaskProcessingState.Ready) =>
        handleTaskLifecycle(
          transaction, workflow, activity, handleUserTargeting(transaction, workflow, userTask)
        )

      // With auto-assign on, a task targeting exactly one user is assigned to that user: List(u1)
      // assigns u1, while List(u1, u2) or Nil leave it unassigned.
      case (_, UserTaskState.Created, UserTaskProcessingState.Targeted) =>
        val updatedUserTask =
          if (definition.userTargeting.autoAssignSingleTargetUser && userTask.targetedUsers.nonEmpty && userTask.targetedUsers.tail.isEmpty)
            userTask.assignTo(userTask.targetedUsers.headOption)
          else userTask
        handleTaskLifecycle(
          transaction, workflow, activity, handleOnCreated(transaction, workflow, updatedUserTask)
        )

      // Once on-create is handled the task becomes InProgress with OnStateChange, so the
      // state-change handling fires for the InProgress state.
      case (_, UserTaskState.Created, UserTaskProcessingState.OnCreateHandled) =>
        handleTaskLifecycle(
          transaction, workflow, activity, userTask.copy(
            state = UserTaskState.InProgress,
            processingState = UserTaskProcessingState.OnStateChange
          )
        )

      // Failed tasks also pass through here, so the on-state-changed handling runs for failures
      // before the error is reported.
      case (_, UserTaskState.InProgress | _ : UserTaskState.Failed, UserTaskProcessingState.OnStateChange) =>
        handleTaskLifecycle(
          transaction, workflow, activity, handleOnStateChanged(transaction, workflow, userTask)
        )

      // These processing states mean a queued microflow has not finished yet; the current task is
      // saved so the next execution resumes from it.
      case (
        _,
        UserTaskState.Created | UserTaskState.InProgress | UserTaskState.Completed | _ : UserTaskState.Failed,
        UserTaskProcessingState.Targeting | UserTaskProcessingState.OnCreateHandling | UserTaskProcessingState.OnStateChangeHandling
      ) =>
        // Still something going on with our microflows.
        // Persist the task and suspend.
        taskRepository.persistTask(transaction, userTask)
        UpdateAndSuspend(activity)

      // After the InProgress state change is handled, the task is saved as Ready and the activity
      // suspends; the next execution evaluates outcomes.
      case (_, UserTaskState.InProgress, UserTaskProcessingState.OnStateChangeHandled) =>
        taskRepository.persistTask(transaction, userTask.copy(processingState = UserTaskProcessingState.Ready))
        UpdateAndSuspend(activity)

      case (_, UserTaskState.InProgress, UserTaskProcessingState.Ready) =>
        // Outcome evaluation looks at the task outcomes stored for this activity against the
        // definition's flows.
        val completionHandler = UserTaskCompletionHandler(workflowStorageRepository, activity)
        completionHandler.evaluateOutcomes(
          transaction.transactionContext, userTask, definition
        ) match {
          // The chosen flow's id becomes the activity outcome, and the value completes the task
          // with the current time.
          case Result.OK(Some(targetFlow)) =>
            val newUserTask = userTask.completeWithOutcome(targetFlow.value, new Date())
            taskRepository.persistTask(transaction, newUserTask)

            val newActivity = activity.withOutcome(targetFlow.id, targetFlow.value)
            logger.debug(s"Completed user task ${userTask.id} with outcome: '${targetFlow.describe}' (${targetFlow.id}).")
            handleTaskLifecycle(transaction, workflow, newActivity, newUserTask)
          // No outcome chosen yet: suspend without saving, since the task itself is unchanged.
          case Result.OK(None) =>
            Suspend
          // The failed task is saved before the Error result so its failure message is kept.
          case Result.Error(message) =>
            taskRepository.persistTask(transaction, userTask.fail(message))
            WorkflowActivityExecutionResult.Error(message)
        }

      // The state passed to the microflow is Failed(message) when the activity has no outcome or
      // its id matches no outgoing flow, and Completed otherwise.
      case (_, UserTaskState.Completed, UserTaskProcessingState.OnStateChange) =>
        // Fire the `on state changed` microflow with the state that follows from the outcome.
        val newState = activity.outcome
          .toRight("Completed task without outcome!")
          .flatMap(findOutcome)
          .fold(UserTaskState.Failed, _ => UserTaskState.Completed)

        handleTaskLifecycle(
          transaction, workflow, activity, handleOnStateChanged(transaction, workflow, userTask.copy(state = newState))
        )

      // The outcome is re-checked after the state-change handling; a missing one turns the task
      // into Failed with OnStateChange, which recursion routes through the failure handling above.
      case (_, UserTaskState.Completed, UserTaskProcessingState.OnStateChangeHandled) =>
        activity.outcome
          .toRight("Lost outcome!")
          .flatMap(findOutcome) match {
          case Left(error) =>
            handleTaskLifecycle(transaction, workflow, activity, userTask.copy(
              state = UserTaskState.Failed(error),
              processingState = UserTaskProcessingState.OnStateChange
            ))
          // On success the task is deleted and unlinked, and the workflow continues at the outcome
          // flow's next element.
          case Right(outcome) =>
            taskRepository.deleteTask(transaction, userTask)
            UpdateAndContinue(activity.withoutUserTask(), outcome.next)
        }

      // A failed task whose state change has been handled is saved and the activity ends with that
      // failure message.
      case (_, UserTaskState.Failed(error), UserTaskProcessingState.OnStateChangeHandled) =>
        taskRepository.persistTask(transaction, userTask)
        UpdateAndError(activity, error)

      // Any other combination, such as Completed with Ready, simply suspends.
      case _ =>
        WorkflowActivityExecutionResult.Suspend
    }
  }

  /**
   * With an on-created microflow configured, the event is queued and the task waits in
   * OnCreateHandling; without one it skips straight to OnCreateHandled.
   */
  private def handleOnCreated(
    transaction: Transaction, workflow: Workflow, userTask: UserTask
  ): UserTask = definition.onCreated match {
    case Some(settings) =>
      logger.trace(s"Queued on-create microflow '${settings.microflowName}' for task ${userTask.id} of ${workflow.describe}")
      backend.actuateUserTaskOnCreatedEvent(transaction, userTask)
      userTask.copy(processingState = UserTaskProcessingState.OnCreateHandling)
    case None =>
      userTask.copy(processingState = UserTaskProcessingState.OnCreateHandled)
  }

  /**
   * Same pattern as on-create: a configured microflow leaves the task in OnStateChangeHandling,
   * otherwise it is immediately OnStateChangeHandled.
   */
  private def handleOnStateChanged(
    transaction: Transaction, workflow: Workflow, userTask: UserTask
  ): UserTask = definition.onStateChanged match {
    case Some(settings) =>
      logger.trace(s"Queued on-state-changed microflow '${settings.microflowName}' for task ${userTask.id} of ${workflow.describe}")
      backend.actuateUserTaskOnStateChangedEvent(transaction, userTask)
      userTask.copy(processingState = UserTaskProcessingState.OnStateChangeHandling)
    case None =>
      userTask.copy(processingState = UserTaskProcessingState.OnStateChangeHandled)
  }

  private def handleUserTargeting(
    transaction: Transaction, workflow: Workflow, task: UserTask
  ): UserTask = {
    definition.userTargeting match {
      // Without a constraint no users are recorded, but the task still proceeds as Targeted.
      case NoConstraintUserTarget() =>
        logger.trace(s"Targeted no users for user task ${task.id} of ${workflow.describe}.")
        task.copy(processingState = UserTaskProcessingState.Targeted)

      case SystemUserXPathConstraintBasedUserTarget(constraint, _) => {
        determineTargetedUsers(
          transaction.transactionContext, constraint,
          WorkflowVariableMap.createUserTaskMap(workflow, task)
        ) match {
          // An XPath constraint matching nobody fails the task, and OnStateChange ensures the
          // failure goes through state-change handling.
          case Success(Nil) =>
            logger.warn(s"${workflow.describe} could not determine target users for the constraint specified in '${definition.describe}'")
            task.copy(
              state = UserTaskState.Failed("No users match the specified constraint."),
              processingState = UserTaskProcessingState.OnStateChange
            )
          case Success(users) =>
            logger.trace(s"Targeted ${users.size} users (using constraint: ${constraint
              .toString(transaction.transactionContext, WorkflowVariableMap.createUserTaskMap(workflow, task))}) for user task ${task.id} of ${workflow.describe}.")
            task.copy(
              targetedUsers = users,
              processingState = UserTaskProcessingState.Targeted
            )
          // Exceptions from building the constraint or querying users also fail the task with the
          // exception message.
          case Failure(e) =>
            logger.error(s"Exception during XPath user targeting: ${e.getMessage}", e)
            task.copy(
              state = UserTaskState.Failed(e.getMessage),
              processingState = UserTaskProcessingState.OnStateChange
            )
        }
      }

      // Microflow targeting is asynchronous: the task is left in Targeting, which the lifecycle
      // persists before suspending.
      case MicroflowBasedUserTarget(settings, _) =>
        logger.trace(s"Queued microflow '${settings.microflowName} to target users for user task ${task.id} of ${workflow.describe}.")
        backend.actuateTargetUserDetermination(transaction, task)
        task.copy(processingState = UserTaskProcessingState.Targeting)
    }
  }

  /**
   * Evaluates subject, description and optional due date against the full workflow variable map,
   * then inserts the task with its completion type.
   */
  private def registerUserTask(transaction: Transaction, workflow: Workflow): UserTask = {
    val variableMap = WorkflowVariableMap.createFullMap(workflow)
    val task        = taskRepository.insertTask(
      transaction,
      UserTask.create(
        workflowId = workflow.id,
        taskDefinitionId = definition.taskDefinition.id(workflow.definition),
        name = definition.subject.toString(transaction.transactionContext, variableMap),
        description = definition.description.toString(transaction.transactionContext, variableMap),
        dueDate = definition.dueDate.map(_.evaluate[Date](transaction.transactionContext, variableMap)),
        completionType = UserTaskCompletionType.from(definition.taskCompletion))
    )
    logger.debug(s"${workflow.describe} created user task for activity '${definition.describe}' with id '${task.id}'.")
    task
  }

  /**
   * Runs on every execution of an existing task so its completion type follows the current
   * definition; the persisted result replaces the loaded task.
   */
  private def updateCompletionType(
    transaction: Transaction, workflow: Workflow, userTask: UserTask
  ): UserTask = {
    val updatedTask = taskRepository.persistTask(transaction, userTask.copy(
      completionType = UserTaskCompletionType.from(definition.taskCompletion)
    ))
    logger.debug(s"${workflow.describe} updated user task completion type for activity '${definition.describe}' with id '${updatedTask.id}'.")
    updatedTask
  }

  /**
   * Try captures any exception from rendering the constraint or from the backend query as a
   * Failure.
   */
  private def determineTargetedUsers(
    executionContext: ExecutionContext,
    xpathConstraint: UserConstraint,
    variableMap: VariableMap
  ): Try[List[EntityId]] = Try {
    backend.retrieveUserIdsUsingConstraint(executionContext, xpathConstraint.toString(executionContext, variableMap))
  }

  /**
   * Outcomes match outgoing flows by id only; the name is used just for the error message.
   */
  private def findOutcome(outcome: ActivityOutcome): Either[String, OutcomeBasedFlow] =
    definition.outgoingFlows
      .find(_.id == outcome.id)
      .toRight(s"Cannot find outcome '${outcome.name}' (ID: ${outcome.id}) in the user task activity ${definition.describe}")

  /**
   * Returns None when the activity has no task id or the repository has no task for it.
   */
  private def getUserTask(transaction: Transaction, activity: WorkflowActivity): Option[UserTask] =
    activity.userTaskId flatMap (taskRepository.getTask(transaction.transactionContext, _))
}
