/*
 * Holds the runtime record of one activity: its definition, lifecycle state, optional persisted
 * entity and task id. Each change returns a new copy, and transitionTo carries the original start
 * time into each new state.
 */
package com.dravivo.workflows.instance

import java.util.Date

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.instance.domainmodel.WorkflowActivityInstanceEntity
import com.dravivo.workflows.instance.WorkflowActivityInstanceState._
import com.dravivo.workflows.tasks.TaskInstance

case class WorkflowActivityInstance(definition: WorkflowActivityDefinition,
                                    state: WorkflowActivityInstanceState = ActivityStarted(new Date()),
                                    entity: Option[WorkflowActivityInstanceEntity] = None,
                                    taskInstanceId: Option[EntityId] = None) {

  /**
   * Passes the current start time to fn, so an activity started at time T and then suspended still
   * reports T. A finished state rejects every transition.
   */
  def transitionTo(fn: Date => WorkflowActivityInstanceState): WorkflowActivityInstance = state match {
    case started: ActivityStarted => copy(state = fn(started.startTime))
    case suspended: ActivitySuspended => copy(state = fn(suspended.startTime))
    case aborted: ActivityAborted => copy(state = fn(aborted.startTime))
    case _: ActivityFinished => throw new IllegalStateException("Can't transition from a final state")
  }

  /**
   * Keeps only the task's id, not the task itself.
   */
  def withTask(taskInstance: TaskInstance[_]): WorkflowActivityInstance = {
    copy(taskInstanceId = Some(taskInstance.id))
  }

}
