/*
 * Builds SystemTaskInstance values in two ways: as a fresh task with no stored entity, or as a
 * copy of the fields of a saved SystemTaskEntity that is also kept. The kept entity is what the
 * inherited id and entityWrapper read from.
 */
package com.dravivo.workflows.tasks

import java.util.{Date, UUID}

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.tasks.domainmodel.SystemTaskEntity

object SystemTaskInstance {
  /**
   * Outcome, outcome model id, end time and error start empty, and the start time is the current
   * clock time. Calling id on the result throws IllegalStateException because no entity is held.
   */
  def create(modelId: UUID,
             caption: String,
             workflowId: EntityId): SystemTaskInstance = {
    new SystemTaskInstance(
      None,
      modelId,
      caption,
      None,
      None,
      workflowId,
      new Date(),
      None,
      None
    )
  }
  /**
   * Each getter is copied once, so later changes to the entity do not show in these fields.
   */
  def apply(entity: SystemTaskEntity): SystemTaskInstance = {
    new SystemTaskInstance(
      Some(entity),
      entity.getModelId,
      entity.getCaption,
      entity.getOutcome,
      entity.getOutcomeModelId,
      entity.getWorkflowId,
      entity.getStartTime,
      entity.getEndTime,
      entity.getError
    )
  }
}

case class SystemTaskInstance(
  private[tasks] val maybeEntityWrapper: Option[SystemTaskEntity],
  modelId: UUID,
  caption: String,
  outcome: Option[String],
  outcomeModelId: Option[UUID],
  workflowId: EntityId,
  startTime: Date,
  endTime: Option[Date],
  error: Option[String]
) extends TaskInstance[SystemTaskEntity]
