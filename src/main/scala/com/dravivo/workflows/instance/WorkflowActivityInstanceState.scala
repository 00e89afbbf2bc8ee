/*
 * Models an activity instance's lifecycle as four case classes. Each carries a start time, ended
 * states add an end time, and an aborted state also keeps its error. The companion converts both
 * ways between these classes and the entity's flat form of state enum, optional error and optional
 * end time: unapply flattens a state and from rebuilds one.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.instance.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState
import java.util.Date

sealed trait WorkflowActivityInstanceState {
  def startTime: Date
}

object WorkflowActivityInstanceState {

  /**
   * Returns Some for each of the four cases, with error and end time as None where the state lacks
   * them; ActivityFinished(s, e) gives (s, Finished, None, Some(e)).
   */
  def unapply(state: WorkflowActivityInstanceState)
    : Option[(Date, ActivityInstanceState.Value, Option[String], Option[Date])] =
    state match {
      case ActivityStarted(startTime) =>
        Some((startTime, ActivityInstanceState.Started, None, None))
      case ActivitySuspended(startTime) =>
        Some((startTime, ActivityInstanceState.Suspended, None, None))
      case ActivityFinished(startTime, endTime) =>
        Some((startTime, ActivityInstanceState.Finished, None, Some(endTime)))
      case ActivityAborted(startTime, error, endTime) =>
        Some((startTime, ActivityInstanceState.Aborted, Some(error), Some(endTime)))
    }

  /**
   * endTime and error are dropped for Started and Suspended, and error is dropped for Finished, so
   * a round trip keeps only the fields each state holds.
   */
  def from(state: ActivityInstanceState.Value, startTime: Date, endTime: Date, error: String): WorkflowActivityInstanceState =
    state match {
      case ActivityInstanceState.Suspended => ActivitySuspended(startTime)
      case ActivityInstanceState.Started => ActivityStarted(startTime)
      case ActivityInstanceState.Finished => ActivityFinished(startTime, endTime)
      case ActivityInstanceState.Aborted => ActivityAborted(startTime, error, endTime)
    }

  case class ActivityStarted(startTime: Date) extends WorkflowActivityInstanceState
  case class ActivitySuspended(startTime: Date) extends WorkflowActivityInstanceState
  /**
   * When no end time is passed, it is the time at construction.
   */
  case class ActivityFinished(startTime: Date, endTime: Date = new Date()) extends WorkflowActivityInstanceState
  case class ActivityAborted(startTime: Date, error: String, endTime: Date = new Date()) extends WorkflowActivityInstanceState

}
