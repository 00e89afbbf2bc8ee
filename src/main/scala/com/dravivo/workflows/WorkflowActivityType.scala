/*
 * Fixes a closed set of twelve activity kinds, each tied to one fixed name string, so a match over
 * them can be checked for exhaustiveness.
 */
package com.dravivo.workflows

/**
 * The kinds of workflow activities; getValue is the type name of the activity's definition.
 */
sealed abstract class WorkflowActivityType(value: String) {
  def getValue: String = value
}

object WorkflowActivityType {
  case object START extends WorkflowActivityType("Start")
  case object END extends WorkflowActivityType("End")
  case object USER_TASK extends WorkflowActivityType("UserTask")
  case object MULTI_INPUT_USER_TASK extends WorkflowActivityType("MultiInputUserTask")
  case object CALL_MICROFLOW extends WorkflowActivityType("CallMicroflow")
  case object CALL_WORKFLOW extends WorkflowActivityType("CallWorkflow")
  /**
   * The Scala name and the stored name differ here, so code that matches by getValue must compare
   * with "ExclusiveSplit", not "Decision".
   */
  case object DECISION extends WorkflowActivityType("ExclusiveSplit")
  case object PARALLEL_SPLIT extends WorkflowActivityType("ParallelSplit")
  case object MERGE_OF_PARALLEL_SPLIT extends WorkflowActivityType("ParallelSplitMerge")
  case object END_OF_PARALLEL_SPLIT_BRANCH extends WorkflowActivityType("ParallelSplitBranchStopper")
  case object JUMP extends WorkflowActivityType("JumpTo")
  case object WAIT_FOR_NOTIFICATION extends WorkflowActivityType("WaitForNotification")

  /**
   * Each call builds a new array in declaration order, and a kind added above appears here only if
   * it is also listed.
   */
  def values: Array[WorkflowActivityType] = Array(START, END, USER_TASK, MULTI_INPUT_USER_TASK, CALL_MICROFLOW, CALL_WORKFLOW,
    DECISION, PARALLEL_SPLIT, MERGE_OF_PARALLEL_SPLIT, END_OF_PARALLEL_SPLIT_BRANCH, JUMP, WAIT_FOR_NOTIFICATION)
}
