/*
 * Mirrors the processing-state enumeration on UserTaskEntity as a sealed set of case objects and
 * converts both ways: from lifts an enumeration value into its matching case object, and unapply
 * lowers a case object back, so both matches must list the same eight states.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

/**
 * Sealed, so the eight case objects below are its only implementations and matches over this trait
 * are checked for exhaustiveness.
 */
sealed trait UserTaskProcessingState

object UserTaskProcessingState {

  case object Ready extends UserTaskProcessingState
  case object Targeting extends UserTaskProcessingState
  case object Targeted extends UserTaskProcessingState
  case object OnCreateHandling extends UserTaskProcessingState
  case object OnCreateHandled extends UserTaskProcessingState
  case object OnStateChange extends UserTaskProcessingState
  case object OnStateChangeHandling extends UserTaskProcessingState
  case object OnStateChangeHandled extends UserTaskProcessingState

  /**
   * Matches on enumeration values are not checked for exhaustiveness, so a value missing here
   * throws a MatchError at runtime.
   */
  def from(state: UserTaskEntity.UserTaskProcessingState.Value): UserTaskProcessingState =
    state match {
      case UserTaskEntity.UserTaskProcessingState.Ready => Ready
      case UserTaskEntity.UserTaskProcessingState.Targeting => Targeting
      case UserTaskEntity.UserTaskProcessingState.Targeted => Targeted
      case UserTaskEntity.UserTaskProcessingState.OnCreateHandling => OnCreateHandling
      case UserTaskEntity.UserTaskProcessingState.OnCreateHandled => OnCreateHandled
      case UserTaskEntity.UserTaskProcessingState.OnStateChange => OnStateChange
      case UserTaskEntity.UserTaskProcessingState.OnStateChangeHandling => OnStateChangeHandling
      case UserTaskEntity.UserTaskProcessingState.OnStateChangeHandled => OnStateChangeHandled
    }

  /**
   * Always yields Some, so a pattern such as UserTaskProcessingState(v) on Targeted binds v to the
   * enumeration's Targeted and never falls through.
   */
  def unapply(state: UserTaskProcessingState): Option[UserTaskEntity.UserTaskProcessingState.Value] =
    state match {
      case Ready => Some(UserTaskEntity.UserTaskProcessingState.Ready)
      case Targeting => Some(UserTaskEntity.UserTaskProcessingState.Targeting)
      case Targeted => Some(UserTaskEntity.UserTaskProcessingState.Targeted)
      case OnCreateHandling => Some(UserTaskEntity.UserTaskProcessingState.OnCreateHandling)
      case OnCreateHandled => Some(UserTaskEntity.UserTaskProcessingState.OnCreateHandled)
      case OnStateChange => Some(UserTaskEntity.UserTaskProcessingState.OnStateChange)
      case OnStateChangeHandling => Some(UserTaskEntity.UserTaskProcessingState.OnStateChangeHandling)
      case OnStateChangeHandled => Some(UserTaskEntity.UserTaskProcessingState.OnStateChangeHandled)
    }

}
