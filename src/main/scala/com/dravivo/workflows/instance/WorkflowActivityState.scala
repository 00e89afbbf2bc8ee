/*
 * Models a workflow activity's lifecycle as a sealed family of case classes, each holding a start
 * time, and for the four ended states also an end time and for two of them a message. `from`
 * builds a typed state from a stored enumeration value plus timestamps and text, and the object's
 * `unapply` flattens a state back into that tuple. The trait's predicates let callers test the
 * state without pattern matching.
 */
package com.dravivo.workflows.instance

import java.util.Date

import com.dravivo.workflows.instance.domainmodel.WorkflowActivityEntity.ActivityState

object WorkflowActivityState {
  case class ActivityStarted(startTime: Date) extends WorkflowActivityState {
    override def toString(): String = "Started"
  }

  case class ActivitySuspended(startTime: Date) extends WorkflowActivityState {
    override def toString(): String = "Suspended"
  }

  /**
   * The `endTime` default is evaluated at construction, so leaving it out stamps the moment this
   * value is created.
   */
  case class ActivityFinished(startTime: Date, endTime: Date = new Date) extends WorkflowActivityState {
    override def toString(): String = "Finished"
  }

  case class ActivityAborted(startTime: Date, reason: String, endTime: Date = new Date) extends WorkflowActivityState {
    override def toString(): String = s"Aborted (reason: $reason)"
  }

  case class ActivityFailed(startTime: Date, error: String, endTime: Date = new Date) extends WorkflowActivityState {
    override def toString(): String = s"Failed (error: $error)"
  }

  case class ActivityReplaced(startTime: Date, endTime: Date = new Date) extends WorkflowActivityState {
    override def toString(): String = "Replaced"
  }

  /**
   * `endTime` is dropped for Started and Suspended, and `reason` is kept only for Aborted and
   * Failed, where Failed stores it as `error`; an enumeration value outside these six cases throws
   * a MatchError.
   */
  def from(state: ActivityState.Value, startTime: Date, endTime: Date, reason: String): WorkflowActivityState = {
    state match {
      case ActivityState.Started => ActivityStarted(startTime)
      case ActivityState.Suspended => ActivitySuspended(startTime)
      case ActivityState.Finished => ActivityFinished(startTime, endTime)
      case ActivityState.Replaced => ActivityReplaced(startTime, endTime)
      case ActivityState.Aborted => ActivityAborted(startTime, reason, endTime)
      case ActivityState.Failed => ActivityFailed(startTime, reason, endTime)
    }
  }

  /**
   * Message and end time are None for Started and Suspended; for example, ActivityAborted(t0,
   * "timeout", t1) yields (t0, Aborted, Some("timeout"), Some(t1)).
   */
  def unapply(state: WorkflowActivityState): Option[(Date, ActivityState.Value, Option[String], Option[Date])] = state match {
    case ActivityStarted(start) => Some((start, ActivityState.Started, None, None))
    case ActivitySuspended(start) => Some((start, ActivityState.Suspended, None, None))
    case ActivityFinished(start, end) => Some((start, ActivityState.Finished, None, Some(end)))
    case ActivityReplaced(start, end) => Some((start, ActivityState.Replaced, None, Some(end)))
    case ActivityAborted(start, message, end) => Some((start, ActivityState.Aborted, Some(message), Some(end)))
    case ActivityFailed(start, message, end) => Some((start, ActivityState.Failed, Some(message), Some(end)))
  }}

sealed trait WorkflowActivityState {
  def startTime: Date
  def isStarting = this.isInstanceOf[WorkflowActivityState.ActivityStarted]
  /**
   * Started and Suspended both count as runnable; each other predicate matches exactly one case
   * class.
   */
  def isRunnable = this.isInstanceOf[WorkflowActivityState.ActivityStarted] || this.isInstanceOf[WorkflowActivityState.ActivitySuspended]
  def isFinished = this.isInstanceOf[WorkflowActivityState.ActivityFinished]
  def isSuspended = this.isInstanceOf[WorkflowActivityState.ActivitySuspended]
  def isReplaced = this.isInstanceOf[WorkflowActivityState.ActivityReplaced]
  def isFailed = this.isInstanceOf[WorkflowActivityState.ActivityFailed]
  def isAborted = this.isInstanceOf[WorkflowActivityState.ActivityAborted]
}
