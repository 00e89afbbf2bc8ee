/*
 * Saves and loads user tasks and the per-user outcome records attached to them through a storage
 * `Transaction`. `insertTask` starts from a newly created entity and `persistTask` reuses the one
 * the task already wraps. Both pass through `changeAndCommitEntity`, which copies every task field
 * onto the entity, commits it and returns a copy of the task bound to that entity. `getTask` reads
 * tasks back through the storage repository. `persistTaskOutcome` adds one outcome row per call,
 * and `syncTaskOutcomes` removes stored rows whose outcome is not in the active set.
 */
package com.dravivo.workflows.tasks

import java.util.Date

import com.dravivo.workflows.tasks.domainmodel.{UserTaskEntity, WorkflowUserTaskOutcomeEntity}
import com.dravivo.workflows.external.{EntityId, ExecutionContext, Transaction, WorkflowStorageRepository}

class UserTaskRepository(workflowStorageRepository: WorkflowStorageRepository) {

  def insertTask(transaction: Transaction, task: UserTask): UserTask = {
    changeAndCommitEntity(transaction, task, new UserTaskEntity(transaction.create(UserTaskEntity.Entity)))
  }

  def persistTask(transaction: Transaction, task: UserTask): UserTask = {
    changeAndCommitEntity(transaction, task, task.entityWrapper)
  }

  def deleteTask(transaction: Transaction, task: UserTask): Unit = {
    transaction.delete(task.entityInstance)
  }

  private def changeAndCommitEntity(transaction: Transaction, task: UserTask, entityWrapper: UserTaskEntity): UserTask = {
    // Splits the task state into the stored state and an optional error, which is written
    // separately further down.
    val UserTaskState(state, error) = task.state
    val UserTaskCompletionType(completionType) = task.completionType
    val UserTaskProcessingState(processingState) = task.processingState

    entityWrapper.setDescription(task.description)
    entityWrapper.setName(task.name)
    entityWrapper.setTargetUserIds(task.targetedUsers)
    // Options are written as null when empty, so the entity holds null for an absent assignee, due
    // date, outcome, end time or error.
    entityWrapper.setAssigneeId(task.assignedUser.orNull)
    entityWrapper.setDueDate(task.dueDate.orNull)
    entityWrapper.setWorkflowId(task.workflowId)
    entityWrapper.setTaskDefinitionId(task.taskDefinitionId)
    entityWrapper.setStartTime(task.startTime)
    entityWrapper.setOutcome(task.outcome.orNull)
    entityWrapper.setEndTime(task.endTime.orNull)
    entityWrapper.setState(state)
    entityWrapper.setCompletionType(completionType)
    entityWrapper.setProcessingState(processingState)
    entityWrapper.setError(error.orNull)

    // Commits only after every setter has run.
    transaction.commit(entityWrapper.entityInstance)

    // Callers should keep the returned task, because only it carries the wrapper that a later
    // `persistTask` updates.
    task.copy(maybeEntityWrapper = Some(entityWrapper))
  }

  def getTask(context: ExecutionContext, id: EntityId): Option[UserTask] = {
    workflowStorageRepository.retrieveById(context, id).map(entity => UserTask(new UserTaskEntity(entity)))
  }

  /**
   * Adds a new row each time, so recording the same outcome twice stores two rows.
   */
  def persistTaskOutcome(transaction: Transaction, task: UserTask, outcome: String, userId: EntityId, time: Date): Unit = {
    val taskOutcomeEntity = new WorkflowUserTaskOutcomeEntity(transaction.create(WorkflowUserTaskOutcomeEntity.Entity))
    taskOutcomeEntity.setOutcome(outcome)
    taskOutcomeEntity.setUserId(userId)
    taskOutcomeEntity.setTime(time)
    taskOutcomeEntity.setUserTaskId(task.id)
    transaction.commit(taskOutcomeEntity.entityInstance)
  }

  def syncTaskOutcomes(transaction: Transaction, task: UserTask, activeOutcomes: Set[String]): Unit = {
    WorkflowUserTaskOutcomeEntity
      .findByUserTaskAndOutcomesNotIn(workflowStorageRepository, transaction.transactionContext, task, activeOutcomes)
      .map(_.entityInstance) match {
        // An empty result skips the delete call.
        case Nil =>
        case entities => transaction.delete(entities:_*)
      }
  }
}
