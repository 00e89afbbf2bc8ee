/*
 * An immutable record of one step in a workflow run, holding either only its definition's UUID or
 * the full definition, plus its state, stored entity and links to a user task, sub-workflow,
 * outcome and earlier activities. Every with* method and each successful transitionTo return a
 * copy flagged isUpdated, so callers must keep the returned value. State changes pass through
 * transitionTo, and migration builds a fresh-id copy that points back at the old activity.
 */
package com.dravivo.workflows.instance

import java.util.UUID
import java.util.Date

import com.dravivo.shared.util.uuid._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.instance.domainmodel.{
  WorkflowActivityEntity,
  WorkflowActivityUserTaskOutcomeEntity
}
import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.definition.{
  WorkflowDefinition,
  WorkflowActivityDefinition
}
import com.dravivo.workflows.tasks.UserTask

import WorkflowActivityState._

case class WorkflowActivity(
  eitherIdOrDefinition: Either[UUID, WorkflowActivityDefinition],
  versionId: EntityId,
  state: WorkflowActivityState = ActivityStarted(new Date),
  entity: Option[WorkflowActivityEntity] = None,
  userTaskId: Option[EntityId] = None,
  subWorkflowId: Option[EntityId] = None,
  outcome: Option[ActivityOutcome] = None,
  newActivityTaskOutcomes: Option[List[WorkflowActivityUserTaskOutcomeEntity]] = None,
  actor: Option[EntityId] = None,
  actionTime: Option[Date] = None,
  previousActivityIds: List[UUID] = Nil,

  // migration stuff
  id: UUID = RandomUuid.weakUuid,
  isMigrationActivity: Boolean = false,
  isUpdated: Boolean = false) {

  def entityId: EntityId = entityWrapper.getId

  /**
   * Throws while entity is None, so entityId also fails on an activity that has no stored entity,
   * including a fresh migration copy.
   */
  def entityWrapper: WorkflowActivityEntity =
    entity getOrElse (throw new IllegalStateException("Activity not in database yet"))

  /**
   * Throws when only a UUID (Left) is held; definitionId works in both cases.
   */
  def definition: WorkflowActivityDefinition =
    eitherIdOrDefinition getOrElse (throw new DravivoRuntimeException("Can't find workflow activity definition"))

  def definitionId: UUID =
    eitherIdOrDefinition.fold(identity, _.id)

  /**
   * fn gets the current start time, so the new state keeps it; Started, Suspended, Aborted and
   * Failed may move to any state, Replaced never moves, and Finished may only become
   * ActivityReplaced.
   */
  def transitionTo(
    fn: Date => WorkflowActivityState): WorkflowActivity =
    state match {
      case ActivityStarted(startTime) =>
        this.copy(state = fn(startTime), isUpdated = true)
      case ActivitySuspended(startTime) =>
        this.copy(state = fn(startTime), isUpdated = true)
      case ActivityAborted(startTime, _, _) =>
        this.copy(state = fn(startTime), isUpdated = true)
      case ActivityFailed(startTime, _, _) =>
        this.copy(state = fn(startTime), isUpdated = true)
      case ActivityReplaced(_, _) =>
        throw new IllegalStateException("Can't transition from a final state.")
      case ActivityFinished(startTime, _) =>
        // fn is evaluated before its result is checked, so it runs even when the move is then
        // rejected.
        fn(startTime) match {
          case r: ActivityReplaced =>
            this.copy(state = r, isUpdated = true)
          case _ =>
            throw new IllegalStateException("Can't transition from a final state.")
        }
    }

  /**
   * Keeps state, definition and the current isUpdated flag, but resets previousActivityIds to just
   * the old id.
   */
  def createMigrationCopy(workflowDefinition: WorkflowDefinition) =
    copy(
      versionId = workflowDefinition.version.current.id,
      entity = None,
      previousActivityIds = List(id),
      id = RandomUuid.weakUuid,
      isMigrationActivity = true
    )

  def withPrevious(previous: WorkflowActivity): WorkflowActivity =
    copy(previousActivityIds = previous.id :: previousActivityIds, isUpdated = true)

  def withPrevious(previous: List[WorkflowActivity]): WorkflowActivity =
    // Prepends in the given order: previous [A, B] onto [C] gives [A, B, C].
    copy(previousActivityIds = previous.map(_.id) ++ previousActivityIds, isUpdated = true)

  def withUserTask(taskInstance: UserTask) =
    copy(userTaskId = Some(taskInstance.id), isUpdated = true)

  def withoutUserTask() =
    copy(userTaskId = None, isUpdated = true)

  def withOutcome(id: UUID, name: String) =
    copy(outcome = Some(ActivityOutcome(id, name)), isUpdated = true)

  def withActionBy(actor: Option[EntityId]) =
    // actionTime is stamped with the current time even when actor is None.
    copy(actor = actor, actionTime = Some(new Date), isUpdated = true)

  def withNewActivityTaskOutcomes(newActivityTaskOutcomes: List[WorkflowActivityUserTaskOutcomeEntity]) =
    copy(newActivityTaskOutcomes = Some(newActivityTaskOutcomes), isUpdated = true)

  override def toString: String =
    eitherIdOrDefinition.map(_.describe).getOrElse("Unknown activity type") + ": " + state

}
