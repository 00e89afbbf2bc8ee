/*
 * Mirrors the four WorkflowEntity processing-state Enumeration values as a sealed ADT and converts
 * between them both ways. The two overloaded from methods are exact inverses, so a round trip
 * returns the same state.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.instance.domainmodel.WorkflowEntity

sealed trait WorkflowProcessingState
object WorkflowProcessingState {
  case object Ready extends WorkflowProcessingState
  case object OnStateChange extends WorkflowProcessingState
  case object OnStateChangeHandling extends WorkflowProcessingState
  case object OnStateChangeHandled extends WorkflowProcessingState

  /**
   * Matches on Enumeration values aren't checked for exhaustiveness, so a Value outside these four
   * throws a MatchError.
   */
  def from(state: WorkflowEntity.WorkflowProcessingState.Value): WorkflowProcessingState = state match {
    case WorkflowEntity.WorkflowProcessingState.Ready => WorkflowProcessingState.Ready
    case WorkflowEntity.WorkflowProcessingState.OnStateChange => WorkflowProcessingState.OnStateChange
    case WorkflowEntity.WorkflowProcessingState.OnStateChangeHandling => WorkflowProcessingState.OnStateChangeHandling
    case WorkflowEntity.WorkflowProcessingState.OnStateChangeHandled => WorkflowProcessingState.OnStateChangeHandled
  }

  /**
   * Because the trait is sealed, adding a case object without a branch here gets an exhaustiveness
   * warning.
   */
  def from(state: WorkflowProcessingState): WorkflowEntity.WorkflowProcessingState.Value = state match {
    case Ready => WorkflowEntity.WorkflowProcessingState.Ready
    case OnStateChange => WorkflowEntity.WorkflowProcessingState.OnStateChange
    case OnStateChangeHandling => WorkflowEntity.WorkflowProcessingState.OnStateChangeHandling
    case OnStateChangeHandled => WorkflowEntity.WorkflowProcessingState.OnStateChangeHandled
  }

  /**
   * Always returns Some, so WorkflowProcessingState(v) as a pattern matches every state and binds
   * its Enumeration value.
   */
  def unapply(state: WorkflowProcessingState): Option[WorkflowEntity.WorkflowProcessingState.Value] =
    Some(from(state))

}
