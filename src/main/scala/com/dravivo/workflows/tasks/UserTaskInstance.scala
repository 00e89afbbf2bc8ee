/*
 * Builds user task instances, either as new tasks or from a stored UserTaskEntity. create starts a
 * task with no wrapped entity, no outcome and no end time. apply(entity) copies each field out of
 * an entity and keeps that entity in maybeEntityWrapper. The case class constructor is limited to
 * the tasks package.
 */
package com.dravivo.workflows.tasks

import java.util.{Date, UUID}

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

object UserTaskInstance {

  /**
   * Sets maybeEntityWrapper, outcomeModelId, outcome and endTime to None and takes startTime from
   * new Date() at call time, so two calls give different start times; error defaults to None.
   */
  def create(modelId: UUID, caption: String, pageName: String, taskName: String, taskDescription: String, dueDate: Option[Date], targetedUsers: List[EntityId], workflowId: EntityId, error: Option[String] = None): UserTaskInstance = UserTaskInstance(None, modelId, caption, pageName, taskName, taskDescription, targetedUsers, None, None, workflowId, new Date(), None, dueDate, error)

  /**
   * Each argument comes from the matching getter on entity, and entity itself is kept as
   * Some(entity).
   */
  def apply(entity: UserTaskEntity): UserTaskInstance = {
    UserTaskInstance(Some(entity), entity.getModelId, entity.getCaption, entity.getPageName, entity.getTaskName, entity.getTaskDescription, entity.getTargetUserIds, entity.getOutcomeModelId, entity.getOutcome, entity.getWorkflowId, entity.getStartTime, entity.getEndTime, entity.getDueDate, entity.getError)
  }

}

/**
 * Parameters marked override implement TaskInstance; pageName, taskName, taskDescription,
 * targetedUsers and dueDate exist only on user tasks.
 */
case class UserTaskInstance private[tasks](private[tasks] override val maybeEntityWrapper: Option[UserTaskEntity],
                                                            override val modelId: UUID,
                                                            override val caption: String,
                                                            pageName: String,
                                                            taskName: String,
                                                            taskDescription: String,
                                                            targetedUsers: List[EntityId],
                                                            override val outcomeModelId: Option[UUID],
                                                            override val outcome: Option[String],
                                                            override val workflowId: EntityId,
                                                            override val startTime: Date,
                                                            override val endTime: Option[Date],
                                                            dueDate: Option[Date],
                                                            override val error: Option[String]
                                                           ) extends TaskInstance[UserTaskEntity]
