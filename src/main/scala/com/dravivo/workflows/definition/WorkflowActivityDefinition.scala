package com.dravivo.workflows.definition

import java.util.UUID

trait WorkflowActivityDefinition {
  def id: UUID
  def caption: String
  def typeName: String
  def describe: String = caption
}

/**
 * Type names that other code compares against; they carry no hyphens.
 */
object WorkflowActivityDefinition {
  val ExclusiveSplit = "ExclusiveSplit"
  val JumpTo = "JumpTo"
  val ParallelSplitBranchStopper = "ParallelSplitBranchStopper"
  val ParallelSplitMerge = "ParallelSplitMerge"
  val UserTaskMultiInput = "MultiInputUserTask"
}
