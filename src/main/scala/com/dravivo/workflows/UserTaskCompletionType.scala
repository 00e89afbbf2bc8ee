package com.dravivo.workflows

/**
 * How a user task is completed; getValue is the stored completion type.
 */
sealed abstract class UserTaskCompletionType(value: String) {
  def getValue: String = value
}

object UserTaskCompletionType {
  case object SINGLE extends UserTaskCompletionType("Single")
  case object VETO extends UserTaskCompletionType("Veto")
  case object CONSENSUS extends UserTaskCompletionType("Consensus")
  case object MAJORITY extends UserTaskCompletionType("Majority")
  case object THRESHOLD extends UserTaskCompletionType("Threshold")

  def values: Array[UserTaskCompletionType] = Array(SINGLE, VETO, CONSENSUS, MAJORITY, THRESHOLD)
}
