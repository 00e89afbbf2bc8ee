package com.dravivo.workflows.tasks

import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

/**
  * Describes the current status of a user task instance.
  *
  */
sealed trait UserTaskState {

  /**
    * Returns true if the user task is currently in progress.
    *
    * @return true if in progress
    */
  def isInProgress: Boolean =
    this == UserTaskState.InProgress

  /**
    * Returns true if the user task has failed.
    *
    * @return true if failed
    */
  def isFailed: Boolean =
    // Failed carries its message, so there is no single instance to compare against; any message
    // counts as failed.
    this.isInstanceOf[UserTaskState.Failed]

  /**
    * Returns true if the user task was aborted.
    *
    * @return true if aborted
    */
  def isAborted: Boolean =
    this == UserTaskState.Aborted
}

object UserTaskState {

  /**
    * Creates a new state object based on the given enumeration value and error message (optional).
    *
    * @param state the state as an enumeration value
    * @param error an optional error message
    * @return the user task state object
    */
  def from(state: UserTaskEntity.UserTaskState.Value, error: String): UserTaskState =
    // Enumeration matches are not checked for completeness, so a value not listed here throws a
    // MatchError.
    state match {
      case UserTaskEntity.UserTaskState.Created => UserTaskState.Created
      case UserTaskEntity.UserTaskState.InProgress => UserTaskState.InProgress
      case UserTaskEntity.UserTaskState.Paused => UserTaskState.Paused
      case UserTaskEntity.UserTaskState.Completed => UserTaskState.Completed
      case UserTaskEntity.UserTaskState.Aborted => UserTaskState.Aborted
      // The error is read only for Failed and ignored for every other state; it is stored as
      // given, so a null stays null.
      case UserTaskEntity.UserTaskState.Failed => UserTaskState.Failed(error)
    }

  /**
    * Extracts the properties of the given user task state if possible.
    *
    * @param state the user task state
    * @return a tuple of properties or none
    */
  def unapply(state: UserTaskState):
  Option[(UserTaskEntity.UserTaskState.Value, Option[String])] =
    // Every state yields Some, so this extractor never fails to match. It reverses from:
    // Failed("x") gives (Failed, Some("x")) and all other states give None.
    state match {
      case Created => Some((UserTaskEntity.UserTaskState.Created, None))
      case InProgress => Some((UserTaskEntity.UserTaskState.InProgress, None))
      case Paused => Some((UserTaskEntity.UserTaskState.Paused, None))
      case Completed => Some((UserTaskEntity.UserTaskState.Completed, None))
      case Aborted => Some((UserTaskEntity.UserTaskState.Aborted, None))
      case Failed(error) =>
        Some((UserTaskEntity.UserTaskState.Failed, Option(error)))
    }

  /**
    * A user task instance that was just created and has not been touched yet.
    */
  case object Created extends UserTaskState

  /**
    * A user task instance that is currently in progress.
    */
  case object InProgress extends UserTaskState

  /**
    * A user task instance that was completed successfully.
    */
  case object Completed extends UserTaskState

  /**
    * A user task instance whose progress has been paused.
    */
  case object Paused extends UserTaskState

  /**
    * A user task instance that was aborted.
    */
  case object Aborted extends UserTaskState

  /**
    * A user task instance whose processing has failed.
    *
    * @param error the captured error message
    */
  case class Failed(error: String) extends UserTaskState

}
