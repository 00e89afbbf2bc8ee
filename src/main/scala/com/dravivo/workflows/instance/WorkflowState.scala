/*
 * Models a workflow instance's lifecycle state as a sealed set of cases and converts it to and
 * from the stored entity enum plus a reason and two flags. from builds a case from those stored
 * values. unapply takes any case back apart into the same tuple, filling fixed values where a case
 * has no reason or flags. The trait gives restart and continue defaults of false, overridden only
 * by InProgress and the cases that carry flags.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.instance.domainmodel.WorkflowEntity

object WorkflowState {

  case object InProgress extends WorkflowState {

    override def canRestart: Boolean = true

    override def canContinue = true

  }

  case object Completed extends WorkflowState

  case class Paused(reason: Option[String] = None) extends WorkflowState {
    override def toString = "Paused"

    /**
     * Appends the reason only when present: Paused(Some("maintenance")) gives "Paused:
     * maintenance", while Paused(None) gives "Paused".
     */
    override def toDetailedString = toString + reason.map(r => s": $r").getOrElse("")

  }

  case class Aborted(reason: String, override val canRestart: Boolean = true) extends WorkflowState {
    override def toString = "Aborted"

    override def toDetailedString = s"$toString (canRestart: $canRestart): $reason"
  }

  case class Failed(reason: String, override val canRestart: Boolean = true) extends WorkflowState {
    override def toString = "Failed"

    override def toDetailedString = s"$toString (canRestart: $canRestart): $reason"
  }

  case class Incompatible(reason: String, override val canRestart: Boolean = true, override val canContinue: Boolean = true) extends WorkflowState {
    override def toString = "Incompatible"

    override def toDetailedString = s"$toString (canRestart: $canRestart, canContinue: $canContinue): $reason"
  }

  /**
   * Reason and flags are dropped for cases that have no field for them. Option(reason) turns a
   * null reason into None for Paused only.
   */
  def from(state: WorkflowEntity.WorkflowState.Value, reason: String, canRestart: Boolean, canContinue: Boolean): WorkflowState = state match {
    case WorkflowEntity.WorkflowState.InProgress => InProgress
    case WorkflowEntity.WorkflowState.Completed => Completed
    case WorkflowEntity.WorkflowState.Paused => Paused(Option(reason))
    case WorkflowEntity.WorkflowState.Aborted => Aborted(reason, canRestart)
    case WorkflowEntity.WorkflowState.Failed => Failed(reason, canRestart)
    case WorkflowEntity.WorkflowState.Incompatible => Incompatible(reason, canRestart, canContinue)
  }

  /**
   * Inverse of from. Completed and Paused report false for both flags, and Aborted and Failed
   * always report canContinue false.
   */
  def unapply(state: WorkflowState): Option[(WorkflowEntity.WorkflowState.Value, Option[String], Boolean, Boolean)] = state match {
    case InProgress => Some((WorkflowEntity.WorkflowState.InProgress, None, true, true))
    case Completed => Some((WorkflowEntity.WorkflowState.Completed, None, false, false))
    case Paused(reason) => Some((WorkflowEntity.WorkflowState.Paused, reason, false, false))
    case Aborted(reason, canRestart) => Some((WorkflowEntity.WorkflowState.Aborted, Some(reason), canRestart, false))
    case Failed(reason, canRestart) => Some((WorkflowEntity.WorkflowState.Failed, Some(reason), canRestart, false))
    case Incompatible(reason, canRestart, canContinue) => Some((WorkflowEntity.WorkflowState.Incompatible, Some(reason), canRestart, canContinue))
  }

}

sealed trait WorkflowState {

  def canRestart = false

  def canContinue = false

  /**
   * Only Aborted and Completed count as final, so Failed and Incompatible are not final.
   */
  def isFinal = isInstanceOf[WorkflowState.Aborted] || this == WorkflowState.Completed

  def isFailed = isInstanceOf[WorkflowState.Failed]

  def isAborted = isInstanceOf[WorkflowState.Aborted]

  def isPaused = isInstanceOf[WorkflowState.Paused]

  /**
   * True for InProgress and for every Paused, whatever its reason.
   */
  def isRunnable = this == WorkflowState.InProgress || isInstanceOf[WorkflowState.Paused]

  def isInProgress = this == WorkflowState.InProgress

  def isIncompatible = isInstanceOf[WorkflowState.Incompatible]

  def isCompleted = this == WorkflowState.Completed

  def toDetailedString = toString

}
