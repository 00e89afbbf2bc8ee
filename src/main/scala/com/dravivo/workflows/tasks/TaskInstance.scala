/*
 * Defines TaskInstance, a read-only view of a workflow task whose identity always comes from its
 * wrapped entity, and GenericTaskInstance, which copies the fields of any TaskEntity.
 * Implementations supply maybeEntityWrapper, and entityWrapper and id read through it.
 */
package com.dravivo.workflows.tasks

import java.util.{Date, UUID}

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.tasks.domainmodel.TaskEntity

object GenericTaskInstance {
  def apply(entityWrapper: TaskEntity): GenericTaskInstance = {
    // Here outcomeModelId comes before outcome, the reverse of SystemTaskInstance's parameter
    // order.
    GenericTaskInstance(
      Some(entityWrapper),
      entityWrapper.getModelId,
      entityWrapper.getCaption,
      entityWrapper.getOutcomeModelId,
      entityWrapper.getOutcome,
      entityWrapper.getWorkflowId,
      entityWrapper.getStartTime,
      entityWrapper.getEndTime,
      entityWrapper.getError
    )
  }
}

/**
 * The constructor can only be called from within the tasks package.
 */
case class GenericTaskInstance private[tasks] (
  private[tasks] val maybeEntityWrapper: Option[TaskEntity],
  modelId: UUID,
  caption: String,
  outcomeModelId: Option[UUID],
  outcome: Option[String],
  workflowId: EntityId,
  startTime: Date,
  endTime: Option[Date],
  error: Option[String]
) extends TaskInstance[TaskEntity] {
}

trait TaskInstance[A <: TaskEntity] {
  /**
   * A task built without an entity throws here, so id is only usable after the task has been
   * saved.
   */
  def id: EntityId = entityWrapper.getId

  def modelId: UUID

  /**
   * Throws IllegalStateException with no message when maybeEntityWrapper is None.
   */
  def entityWrapper: A = maybeEntityWrapper.getOrElse(throw new IllegalStateException())

  private[tasks] def maybeEntityWrapper: Option[A]

  def caption: String
  def outcomeModelId: Option[UUID]
  def outcome: Option[String]

  def workflowId: EntityId
  def startTime: Date
  def endTime: Option[Date]

  def error: Option[String]
}
