/*
 * Runs the lifecycle of user tasks attached to workflow activities: abort, pause, unpause, outcome
 * migration on continue, completion with an outcome, and opening with assignment. The bulk
 * operations fold over the workflow's current activities that carry a user task id, passing the
 * workflow returned by each step into the next and collecting the tasks touched. Completing a task
 * resolves and validates the workflow, task and activity inside one transaction, records the
 * outcome, completes the task and actuates the workflow. Failures are either user errors, whose
 * text is returned, or technical errors, which are logged and thrown.
 */
package com.dravivo.workflows.tasks

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.{MicroflowCallSettings, UserTaskActivityDefinition}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.domainmodel.WorkflowActivityUserTaskOutcomeEntity
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity, WorkflowRepository}
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.tasks.UserTaskService._

import java.util.Date

/**
 * Holds the error types produced while resolving and validating a task completion.
 */
object UserTaskService {
  object UserError {
    /**
     * Builds a user error that has no debug details.
     */
    def apply(text: String): UserError = UserError(text, None)
  }

  /**
   * Sealed, so setOutcome matches both cases: a UserError's text goes back to the caller, and a
   * TechError is logged and rethrown as DravivoRuntimeException.
   */
  sealed trait Error
  case class TechError(msg: String) extends Error

  /**
   * Only text reaches the caller; debugDetails is written to the debug log and never returned.
   */
  case class UserError(text: String, debugDetails: Option[String]) extends Error {
    def withDebugDetails(details: String): UserError = copy(debugDetails = Some(details))
  }
}

class UserTaskService(
    logger: Logger,
    transactionManager: TransactionManager,
    workflowStorageRepository: WorkflowStorageRepository,
    userTaskRepository: UserTaskRepository,
    workflowRepository: WorkflowRepository,
    backend: Backend,
    translatableTexts: TranslatableTexts,
    defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]) {

  /**
   * The workflow is paired with the results because each step may replace an activity and so
   * return a new workflow.
   */
  type UserTasksByWorkflow = (Workflow, List[UserTask])
  type UserTaskByWorkflow = (Workflow, Option[UserTask])

  /**
   * The fold starts with the given workflow and an empty list, and each activity is handled
   * against the workflow from the previous step, so all replacements accumulate. Activities whose
   * task cannot be loaded add nothing: with three activities and one missing task, the result
   * holds two tasks.
   */
  def abortOngoingUserTasks(transaction: Transaction, workflow: Workflow): UserTasksByWorkflow = {
    collectUserTaskBasedActivities(workflow).foldLeft((workflow, List.empty[UserTask]))(
      apply(transaction, abortOngoingUserTask))
  }

  def pauseOngoingUserTasks(transaction: Transaction, workflow: Workflow): UserTasksByWorkflow = {
    collectUserTaskBasedActivities(workflow).foldLeft((workflow, List.empty[UserTask]))(
      apply(transaction, pauseOngoingUserTask))
  }

  def unpauseOngoingUserTasks(transaction: Transaction, workflow: Workflow): UserTasksByWorkflow = {
    collectUserTaskBasedActivities(workflow).foldLeft((workflow, List.empty[UserTask]))(
      apply(transaction, unpauseOngoingUserTask))
  }

  def abortOngoingUserTask(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity): UserTaskByWorkflow = {
    // The state change goes through handleStateChanged, which may delete an aborted task and
    // detach it from its activity.
    modifyOngoingUserTask(transaction, workflow, activity)(_.abort())
  }

  def pauseOngoingUserTask(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity): UserTaskByWorkflow = {
    modifyOngoingUserTask(transaction, workflow, activity)(_.pause())
  }

  def unpauseOngoingUserTask(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity): UserTaskByWorkflow = {
    modifyOngoingUserTask(transaction, workflow, activity)(_.unpause())
  }

  def migrateOngoingUserTasksOnContinue(transaction: Transaction, workflow: Workflow): UserTasksByWorkflow = {
    collectUserTaskBasedActivities(workflow).foldLeft((workflow, List.empty[UserTask]))(
      apply(transaction, migrateOngoingUserTaskOnContinue))
  }

  /**
    * Migrate the outcomes of an ongoing user task when a workflow is continued.
    */
  def migrateOngoingUserTaskOnContinue(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity): UserTaskByWorkflow = {
    /**
      * Find the activity's outcomes that match the given names, and create migration copies of them.
      */
    def getNewActivityTaskOutcomes(outcomeNames: Set[String],
                                   transaction: Transaction,
                                   activity: WorkflowActivity) = {
      WorkflowActivityUserTaskOutcomeEntity.findByActivityAndOutcomesIn(
        workflowStorageRepository,
        transaction.transactionContext,
        activity.entityWrapper,
        outcomeNames
      ).map(WorkflowActivityUserTaskOutcomeEntity.createMigrationCopy(transaction, _))
    }

    // A task is looked up only when the activity has a task id; the result is None if the
    // repository has no such task.
    val userTask = activity.userTaskId.flatMap(
      userTaskRepository
        .getTask(transaction.transactionContext, _))

    // The workflow is returned unchanged with no task, so a bulk fold adds nothing for this
    // activity.
    if (userTask.isEmpty || !activity.definition.isInstanceOf[UserTaskActivityDefinition]) {
      return workflow -> None
    }
    val task = userTask.get
    logger.trace(s"Attempting to migrate outcomes for user task '${task.id}' of ${workflow.describe}.")
    val taskActivityDefinition = activity.definition.asInstanceOf[UserTaskActivityDefinition]
    // The valid outcome names are the describe values of the definition's outgoing flows.
    val outcomeNames = taskActivityDefinition.outgoingFlows.map(_.describe).toSet
    // The task's outcomes are synced to the current flow names before the activity's matching
    // outcomes are copied.
    userTaskRepository.syncTaskOutcomes(transaction, task, outcomeNames)
    // copy the activity's outcomes that still match an outgoing flow
    val newActivity = activity.withNewActivityTaskOutcomes(getNewActivityTaskOutcomes(outcomeNames, transaction, activity))
    logger.debug(s"Completed migration of outcomes for user task '${task.id}' of ${workflow.describe}.")
    // Pairs the workflow, now holding the migrated activity, with the task loaded at the start.
    workflow.withActivity(newActivity) -> userTask
    }

  def setOutcome(
      context: ExecutionContext,
      originalTask: UserTask,
      outcome: String,
      userId: EntityId): Either[String, Unit] = {
    logger.trace(s"Attempting to complete user task '${originalTask.id}' with outcome: '$outcome'.")
    // Resolution, validation, persistence and actuation all run inside the one transaction opened
    // here.
    transactionManager.withTransaction(context) { transaction =>
      val flowOrError = resolveObjects(context, originalTask).flatMap {
        case (workflow, activity, task) =>
          activity.definition match {
            case taskActivityDefinition: UserTaskActivityDefinition =>
              // The outcome must equal the value of some outgoing flow; otherwise this TechError
              // ends up thrown, not returned.
              if (!taskActivityDefinition.outgoingFlows.exists(_.value == outcome)) {
                Left(TechError(s"Invalid outcome '$outcome' for this user task."))
              } else {
                // Validate whether the current user may set the outcome
                val completionHandler = UserTaskCompletionHandler(workflowStorageRepository, activity)
                // A validation failure passes through as Left; on success the values needed later
                // are bundled into one tuple.
                completionHandler
                  .validateOnSetOutcome(context, translatableTexts, task, userId, outcome)
                  .map(_ => (workflow, activity, task, taskActivityDefinition, completionHandler))
              }
            case _ => Left(TechError("Current activity is not a user task."))
          }
      }

      // Register the task outcome, validation is already performed
      flowOrError match {
        case Right((workflow, activity, task, taskActivityDefinition, completionHandler)) =>
          val endTime = new Date
          // The task to persist is built from the caller's task with updateFrom applied to the
          // freshly loaded one.
          val ongoingUserTask = originalTask.updateFrom(task)
          // The activity and the task record the same outcome, user and endTime before the handler
          // decides the final result.
          workflowRepository.persistActivityTaskOutcome(transaction, activity, outcome, userId, endTime)
          userTaskRepository.persistTaskOutcome(transaction, ongoingUserTask, outcome, userId, endTime)
          // find next outcome flow
          for {
            // If evaluate yields no outcome, or no flow's value matches it, the task is not
            // completed and the workflow is not actuated, yet the method still returns Right.
            resultOutcome <- completionHandler.evaluate(context, ongoingUserTask)
            targetFlow <- taskActivityDefinition.outgoingFlows.find(_.value == resultOutcome)
          } {
            val completedUserTask = ongoingUserTask.completeWithOutcome(targetFlow.value, endTime)
            userTaskRepository.persistTask(transaction, completedUserTask)
            // The activity stores the chosen flow's id and value plus the user who acted, and then
            // the workflow is persisted.
            val updatedWorkflow = workflow.withActivity(activity.withOutcome(targetFlow.id, targetFlow.value).withActionBy(Some(userId)))
            workflowRepository.persistWorkflow(transaction, updatedWorkflow)
            logger.debug(s"Completed user task ${originalTask.id} with outcome: '${targetFlow.describe}' (${targetFlow.id}).")
            // Actuation comes only after the completed task and the updated workflow are
            // persisted.
            backend.actuateWorkflowById(transaction, originalTask.workflowId)
          }
          Right(())

        // Debug details go only to the log; the caller gets the translated text.
        case Left(UserError(text, debugDetails)) =>
          debugDetails.foreach(details => logger.debug(details))
          Left(text)

        // A technical error is logged and thrown out of the transaction block, so it never reaches
        // the caller as a Left.
        case Left(TechError(msg)) =>
          logger.error(msg)
          throw new DravivoRuntimeException(msg)
      }
    }
  }

  /**
   * The checks run in order and the first failure wins. The workflow must be in progress. The task
   * must exist, belong to that workflow and be InProgress. The activity must be current, suspended
   * and have no outcome yet.
   */
  private def resolveObjects(context: ExecutionContext, originalTask: UserTask): Either[Error, (Workflow, WorkflowActivity, UserTask)] = {
    for {
      workflow <- workflowRepository
        .getWorkflow(context, originalTask.workflowId)
        .leftMap[Error](TechError)
        .toLeftWhen {
          case workflow if !workflow.state.isInProgress =>
            UserError(translatableTexts.cantCompleteTaskGeneric.translate(context)) withDebugDetails
              s"${workflow.describe} needs to be in-progress in order to complete a task (found: ${workflow.state})."
        }
      task <- userTaskRepository
        .getTask(context, originalTask.id)
        .toRight[Error](TechError(s"Can't find task with id ${originalTask.id}."))
        .toLeftWhen {
          // Ownership is checked before state, so a task from another workflow gives a TechError
          // even when it is not in progress.
          case task if task.workflowId != workflow.id =>
            TechError(s"Task with id '${task.id}' does not belong to ${workflow.describe}.")

          case task if task.state != UserTaskState.InProgress =>
            UserError(translatableTexts.cantCompleteTaskGeneric.translate(context)) withDebugDetails
              s"Task with id '${task.id}' of ${workflow.describe} should be in-progress in order to complete (found: ${task.state})."
        }
      // Only current activities are searched, so a task whose activity has already moved on is
      // reported as a user error.
      activity <- workflow
        .current
        .find(_.userTaskId.contains(task.id))
        .toRight(
          UserError(translatableTexts.cantCompleteTaskGeneric.translate(context)) withDebugDetails
            s"Can't find activity for task with id '${task.id}' in workflow ${workflow.describe}."
        )
        .toLeftWhen {
          case a if !a.state.isSuspended =>
            UserError(translatableTexts.cantCompleteTaskGeneric.translate(context)) withDebugDetails
              s"Activity ${a.definition.describe} of ${workflow.describe} is in state ${a.state}, expected 'Suspended'."

          // A second completion of an activity whose outcome is already set is rejected here.
          case a if a.outcome.isDefined =>
            UserError(translatableTexts.cantCompleteTaskGeneric.translate(context)) withDebugDetails
              s"Activity ${a.definition.describe} of ${workflow.describe} already has an outcome set."
        }

    } yield (workflow, activity, task)
  }

  // You can specify an on-state change handler: a Microflow, which will be called when the user task state changes.
  private def handleStateChanged(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity,
      userTask: UserTask): (Workflow, UserTask) = {
    // Queues the on-state-change event and marks the task as OnStateChangeHandling; the caller
    // persists the returned copy.
    def triggerOnStateChange(userTask: UserTask, activity: WorkflowActivity, workflow: Workflow, transaction: Transaction): UserTask = {
      logger.trace(s"Queueing on-state-change for user task ${userTask.id} of $activity of workflow ${workflow.describe}")
      backend.actuateUserTaskOnStateChangedEvent(transaction, userTask)
      userTask.copy(processingState = UserTaskProcessingState.OnStateChangeHandling)
    }

    // The cases are tried in order. A resolved definition with its own handler, or an unresolved
    // activity when a default handler exists, triggers the handler. Otherwise an aborted task is
    // deleted and detached from its activity, and any other task is marked Ready. An aborted task
    // that has a handler is therefore persisted, not deleted.
    activity.eitherIdOrDefinition match {

      case Right(definition: UserTaskActivityDefinition) if definition.onStateChanged.nonEmpty =>
        workflow -> userTaskRepository.persistTask(transaction, triggerOnStateChange(userTask, activity, workflow, transaction))

      case Left(_) if defaultUserTaskOnStateChangeHandler.nonEmpty =>
        workflow -> userTaskRepository.persistTask(transaction, triggerOnStateChange(userTask, activity, workflow, transaction))

      case _ if userTask.state.isAborted =>
        userTaskRepository.deleteTask(transaction, userTask)
        workflow.withActivity(activity.withoutUserTask) -> userTask

      case _ =>
        workflow -> userTaskRepository.persistTask(transaction, userTask.copy(processingState = UserTaskProcessingState.Ready))
    }
  }

  /**
   * This is the fold step for the bulk operations: it runs fn against the accumulated workflow and
   * appends the task, if any, because appending an Option adds zero or one element.
   */
  private def apply(transaction: Transaction, fn: (Transaction, Workflow, WorkflowActivity) => UserTaskByWorkflow)(tasksByWorkflow: UserTasksByWorkflow, activity: WorkflowActivity): UserTasksByWorkflow = {
    val (workflow, tasks)      = tasksByWorkflow
    val (newWorkflow, newTask) = fn(transaction, workflow, activity)
    newWorkflow -> (tasks ++ newTask)
  }

  private def collectUserTaskBasedActivities(workflow: Workflow): List[WorkflowActivity] = {
    // Only current activities that carry a user task id are visited.
    workflow.current.filter(_.userTaskId.isDefined)
  }

  /**
   * Loads the task, applies the state change and hands it to handleStateChanged; if there is no id
   * or no stored task, the workflow is returned unchanged with None.
   */
  private def modifyOngoingUserTask(
      transaction: Transaction,
      workflow: Workflow,
      activity: WorkflowActivity)(modifyState: UserTask => UserTask): UserTaskByWorkflow = {
    activity
      .userTaskId
      .flatMap(
        userTaskRepository
          .getTask(transaction.transactionContext, _))
      .map(modifyState(_))
      .map(handleStateChanged(transaction, workflow, activity, _))
      .map{ case (w, task) => w -> Some(task) }
      .getOrElse(workflow -> None)
  }

  /**
   * Loads the workflow, checks or assigns the assignee, and then finds the definition of the
   * current activity that holds this task. A workflow lookup or assignee failure ends the
   * for-comprehension with its Left.
   */
  def loadAndAssignWorkflowTask(
      sudoExecutionContext: ExecutionContext,
      originalUserTask: UserTask,
      userId: EntityId,
      assignOnOpen: Boolean,
      openWhenAssigned: Boolean): Either[String, (Workflow, UserTaskActivityDefinition)] = {
    transactionManager.withTransaction(sudoExecutionContext) { transaction =>
      for {
        workflow <- workflowRepository.getWorkflow(sudoExecutionContext, originalUserTask.workflowId)
        _ <- validateAssigneeOrAssign(transaction, originalUserTask, userId, assignOnOpen, openWhenAssigned)
        definition <- workflow
          .current
          .collectFirst { case a if a.userTaskId.contains(originalUserTask.id) => a.definition.asInstanceOf[UserTaskActivityDefinition] }
          .toRight(throw new DravivoRuntimeException(s"User task with id ${originalUserTask.id} does not exist in the workflow."))
      } yield workflow -> definition
    }
  }

  /**
   * Returns Left with a translated message only when a single-completion task is assigned to
   * another user and openWhenAssigned is false.
   */
  private def validateAssigneeOrAssign(
      transaction: Transaction,
      originalUserTask: UserTask,
      userId: EntityId,
      assignOnOpen: Boolean,
      openWhenAssigned: Boolean): Either[String, Unit] = {
    val userTask = userTaskRepository
      .getTask(transaction.transactionContext, originalUserTask.id)
      .getOrElse {
        // A task missing from the repository is thrown as an exception rather than returned as a
        // Left.
        throw new DravivoRuntimeException(translatableTexts.cantOpenTaskDoesNotExist.translate(transaction.transactionContext))
      }

    // Assignment rules apply only to single-completion tasks; any other completion type opens
    // without checks.
    if (!userTask.completionType.isSingle) {
      Right(())
    } else {
      userTask
        .assignedUser match {
          // The assignee may always open the task; anyone else may open it only when
          // openWhenAssigned is set.
          case Some(assignedUser) if assignedUser == userId || openWhenAssigned =>
            Right(())

          case Some(_) =>
            Left(translatableTexts.cantOpenTaskAssignedToSomeoneElse.translate(transaction.transactionContext))

          // An unassigned task is persisted as assigned to this user only when assignOnOpen is
          // set; opening succeeds either way.
          case None =>
            if (assignOnOpen) {
              // assign task to user
              userTaskRepository.persistTask(
                transaction,
                originalUserTask
                  .updateFrom(userTask)
                  .assignTo(Some(userId)))
            }
            Right(())
        }
    }
  }
}
