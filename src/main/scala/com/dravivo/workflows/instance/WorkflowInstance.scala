/*
 * Models a workflow run as an immutable value whose path holds the activity instances visited so
 * far, with the last entry as the current activity. Each change returns a copy: transitionTo marks
 * the current activity finished and appends the next one, while suspend, error, finish and update
 * only rewrite the last entry. error and finish also set the workflow state. The companion either
 * starts a fresh in-progress run at the definition's start activity or restores one from a stored
 * entity. Only the restored form carries the entity wrapper that id and entityInstance need.
 */
package com.dravivo.workflows.instance

import java.util.Date

import com.dravivo.workflows.definition.{WorkflowActivityDefinition, WorkflowDefinition, WorkflowDefinitionId}
import com.dravivo.workflows.external.{EntityId, EntityInstance}
import com.dravivo.workflows.instance.WorkflowActivityInstanceState.{ActivityAborted, ActivityFinished, ActivitySuspended}
import com.dravivo.workflows.instance.WorkflowInstanceState.{Aborted, Finished, InProgress}
import com.dravivo.workflows.instance.domainmodel.WorkflowInstanceEntity

case class WorkflowInstance private[instance](
                                               definition: WorkflowDefinition[WorkflowDefinitionId],
                                               context: WorkflowContextInstance,
                                               name: String,
                                               startTime: Date,
                                               endTime: Option[Date],
                                               dueDate: Option[Date],
                                               path: Vector[WorkflowActivityInstance],
                                               state: WorkflowInstanceState,
                                               private val maybeEntityWrapper: Option[WorkflowInstanceEntity]
                                             ) {

  def id: EntityId = entityWrapper.getId
  def entityInstance: EntityInstance = entityWrapper.entityInstance
  /**
   * Instances built by create hold no wrapper, so calling id or entityInstance on them throws
   * IllegalStateException.
   */
  private[instance] def entityWrapper = maybeEntityWrapper getOrElse (throw new IllegalStateException)

  /**
   * Throws on an empty path, which the companion's apply gives by default; every method below that
   * uses current or path.init fails the same way.
   */
  def current: WorkflowActivityInstance = path.last

  def createActivityInstance(definition: WorkflowActivityDefinition): WorkflowActivityInstance = WorkflowActivityInstance(definition)

  def withActivityInstance(instance: WorkflowActivityInstance): WorkflowInstance = this.copy(path = path :+ instance)

  /**
   * For a path [A, B] and next activity C, the result is [A, B moved to finished, C]; the workflow
   * state itself is left unchanged.
   */
  def transitionTo(workflowInstanceActivity: WorkflowActivityInstance): WorkflowInstance = {
    val finishedActivity = path.last transitionTo (ActivityFinished(_))
    this.copy(path = path.init :+ finishedActivity :+ workflowInstanceActivity)
  }

  /**
   * Keeps the path length the same; shared by every change that does not advance to a new
   * activity.
   */
  private def replaceCurrent(workflowInstanceActivity: WorkflowActivityInstance) : WorkflowInstance = {
    this.copy(path = path.init :+ workflowInstanceActivity)
  }

  def suspend() : WorkflowInstance = {
    replaceCurrent(current transitionTo ActivitySuspended)
  }

  def error(msg: String) : WorkflowInstance = {
    replaceCurrent(this.current transitionTo (ActivityAborted(_, msg)))
      .copy(state = Aborted(msg))
  }

  /**
   * endTime is read from the clock at the moment of the call.
   */
  def finish(): WorkflowInstance = {
    replaceCurrent(this.current transitionTo (ActivityFinished(_)))
      .copy(
        state = Finished,
        endTime = Some(new Date()))
  }

  def update(activity: WorkflowActivityInstance) : WorkflowInstance = {
    replaceCurrent(activity)
  }

}

object WorkflowInstance {

  def create(definition: WorkflowDefinition[WorkflowDefinitionId],
             context: WorkflowContextInstance,
             name: String,
             dueDate: Option[Date]): WorkflowInstance =

    WorkflowInstance(
      definition = definition,
      context = context,
      name = name,
      state = InProgress,
      startTime = new Date(),
      endTime = None,
      dueDate = dueDate,
      path = Vector(WorkflowActivityInstance(definition.startActivity)),
      maybeEntityWrapper = None
    )

  /**
   * Restores an instance: name and times come from the wrapper, while the caller supplies state
   * and path.
   */
  def apply(definition: WorkflowDefinition[WorkflowDefinitionId],
            context: WorkflowContextInstance,
            entityWrapper: WorkflowInstanceEntity,
            state: WorkflowInstanceState,
            path: Vector[WorkflowActivityInstance] = Vector.empty): WorkflowInstance =

    WorkflowInstance(
      definition = definition,
      context = context,
      name = entityWrapper.getWorkflowName,
      startTime = entityWrapper.getStartTime,
      endTime = entityWrapper.getEndTime,
      dueDate = entityWrapper.getDueDate,
      state = state,
      path = path,
      maybeEntityWrapper = Some(entityWrapper)
    )

}
