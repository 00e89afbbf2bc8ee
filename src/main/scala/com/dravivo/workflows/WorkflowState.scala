/*
 * Fixes a closed set of six workflow states, each holding the fixed name string that getValue
 * returns.
 */
package com.dravivo.workflows

/**
 * The states of a workflow; getValue is the stored state.
 */
sealed abstract class WorkflowState(value: String) {
  def getValue: String = value
}

object WorkflowState {
  case object IN_PROGRESS extends WorkflowState("InProgress")
  case object PAUSED extends WorkflowState("Paused")
  case object COMPLETED extends WorkflowState("Completed")
  case object ABORTED extends WorkflowState("Aborted")
  case object FAILED extends WorkflowState("Failed")
  case object INCOMPATIBLE extends WorkflowState("Incompatible")

  /**
   * Each call returns a new array, and a state added above appears here only if it is also listed.
   */
  def values(): Array[WorkflowState] = Array(IN_PROGRESS, PAUSED, COMPLETED, ABORTED, FAILED, INCOMPATIBLE)
}
