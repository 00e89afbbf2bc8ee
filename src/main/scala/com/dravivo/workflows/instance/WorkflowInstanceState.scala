/*
 * Converts between a persisted workflow state enumeration value and a domain state object,
 * carrying a reason string only for the aborted case. `from` builds the domain object, and
 * `unapply` turns it back into the enumeration value plus an optional reason.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.instance.domainmodel.WorkflowInstanceEntity

trait WorkflowInstanceState

object WorkflowInstanceState {
  case object InProgress extends WorkflowInstanceState
  case object Paused extends WorkflowInstanceState
  case object Finished extends WorkflowInstanceState
  case class Aborted(reason: String) extends WorkflowInstanceState

  /**
   * The reason is used only when the state is Aborted, so from(Paused, "x") returns Paused and
   * drops "x".
   */
  def from(state: WorkflowInstanceEntity.WorkflowState.Value,
           reason: String): WorkflowInstanceState =
    state match {
      case WorkflowInstanceEntity.WorkflowState.InProgress => InProgress
      case WorkflowInstanceEntity.WorkflowState.Paused => Paused
      case WorkflowInstanceEntity.WorkflowState.Finished => Finished
      case WorkflowInstanceEntity.WorkflowState.Aborted => Aborted(reason)
    }

  /**
   * Reverses `from`: Aborted("timeout") yields (Aborted, Some("timeout")), and every other listed
   * state pairs its enumeration value with None.
   */
  def unapply(state: WorkflowInstanceState):
      Option[(WorkflowInstanceEntity.WorkflowState.Value, Option[String])] = state match {
    case InProgress => Some((WorkflowInstanceEntity.WorkflowState.InProgress, None))
    case Paused => Some((WorkflowInstanceEntity.WorkflowState.Paused, None))
    case Finished => Some((WorkflowInstanceEntity.WorkflowState.Finished, None))
    case Aborted(reason) => Some((WorkflowInstanceEntity.WorkflowState.Aborted, Some(reason)))
  }
}
