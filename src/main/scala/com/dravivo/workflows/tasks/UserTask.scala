/*
 * Models a workflow user task as an immutable value whose transitions each return a modified copy,
 * optionally backed by a persisted UserTaskEntity. Tasks built through create have no entity, so
 * id and entityWrapper throw until a task is rebuilt from an entity through apply. The state
 * transitions mark processingState as OnStateChange, while create starts at Ready.
 */
package com.dravivo.workflows.tasks

import java.util.Date

import com.dravivo.workflows.external._
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

/**
 * maybeEntityWrapper is None for tasks from create and Some for those from apply(entity); no copy
 * in this file replaces it, including updateFrom.
 */
case class UserTask private[workflows] (private[tasks] val maybeEntityWrapper: Option[UserTaskEntity],
                                        workflowId: EntityId,
                                        taskDefinitionId: EntityId,
                                        name: String,
                                        description: String,
                                        targetedUsers: List[EntityId],
                                        assignedUser: Option[EntityId],
                                        outcome: Option[String],
                                        startTime: Date,
                                        endTime: Option[Date],
                                        dueDate: Option[Date],
                                        state: UserTaskState,
                                        completionType: UserTaskCompletionType,
                                        processingState: UserTaskProcessingState)
  extends EntityInstanceContainer {

  def id: EntityId =
    entityWrapper.getId

  /**
   * Throws IllegalStateException when no entity is attached, so id and entityInstance fail the
   * same way on a freshly created task.
   */
  def entityWrapper: UserTaskEntity =
    maybeEntityWrapper.getOrElse(throw new IllegalStateException("User task entity is not defined."))

  override def entityInstance: EntityInstance =
    entityWrapper.entityInstance

  /**
   * Unlike pause, unpause and fail, abort also stamps endTime with the current time.
   */
  def abort(): UserTask =
    this.copy(
      state = UserTaskState.Aborted,
      endTime = Some(new Date),
      processingState = UserTaskProcessingState.OnStateChange)

  def pause(): UserTask =
    this.copy(
      state = UserTaskState.Paused,
      processingState = UserTaskProcessingState.OnStateChange)

  /**
   * Sets InProgress whatever the prior state is; nothing here checks that the task was paused.
   */
  def unpause(): UserTask =
    this.copy(
      state = UserTaskState.InProgress,
      processingState = UserTaskProcessingState.OnStateChange)

  def fail(message: String): UserTask =
    this.copy(
      state = UserTaskState.Failed(message),
      processingState = UserTaskProcessingState.OnStateChange)

  /**
   * Passing None clears the assignee; processingState is not flagged, unlike the state
   * transitions.
   */
  def assignTo(userId: Option[EntityId]): UserTask =
    this.copy(assignedUser = userId)

  /**
   * The caller supplies endTime, whereas abort uses the current time.
   */
  def completeWithOutcome(outcome: String, endTime: Date): UserTask =
    this.copy(
      state = UserTaskState.Completed,
      outcome = Some(outcome),
      endTime = Some(endTime),
      processingState = UserTaskProcessingState.OnStateChange)

  def updateFrom(otherTask: UserTask): UserTask = {
    // Both tasks need entities (id throws otherwise), equal ids and distinct references, so
    // passing a task to itself fails with IllegalArgumentException; workflowId, taskDefinitionId,
    // completionType and the entity are kept from this.
    require(this.id == otherTask.id && !this.eq(otherTask), "Can only update from another version of the same task")
    this.copy(
      name = otherTask.name,
      description = otherTask.description,
      targetedUsers = otherTask.targetedUsers,
      assignedUser = otherTask.assignedUser,
      outcome = otherTask.outcome,
      startTime = otherTask.startTime,
      endTime = otherTask.endTime,
      dueDate = otherTask.dueDate,
      state = otherTask.state,
      processingState = otherTask.processingState)
  }
}

object UserTask {
  def create(workflowId: EntityId, taskDefinitionId: EntityId, name: String, description: String,
             dueDate: Option[Date], targetedUsers: List[EntityId] = Nil,
             state: UserTaskState = UserTaskState.Created,
             completionType: UserTaskCompletionType = UserTaskCompletionType.Single): UserTask =
    // startTime is now; assignee, outcome and endTime start empty.
    UserTask(None, workflowId, taskDefinitionId,
      name, description, targetedUsers, None,
      None, new Date(), None, dueDate,
      state, completionType, UserTaskProcessingState.Ready)

  /**
   * State is rebuilt from both the stored state and the stored error, since Failed carries a
   * message.
   */
  def apply(entity: UserTaskEntity): UserTask =
    UserTask(
      Some(entity),
      entity.getWorkflowId,
      entity.getTaskDefinitionId,
      entity.getName,
      entity.getDescription,
      entity.getTargetUserIds,
      entity.getAssigneeId,
      entity.getOutcome,
      entity.getStartTime,
      entity.getEndTime,
      entity.getDueDate,
      UserTaskState.from(entity.getState, entity.getError),
      UserTaskCompletionType.from(entity.getCompletionType),
      UserTaskProcessingState.from(entity.getProcessingState))

}
