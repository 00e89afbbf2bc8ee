package com.dravivo.workflows

/**
 * The jumps a workflow offers from its current activities.
 */
trait JumpToOptions {
  def getCurrentActivities(): java.util.Collection[_ <: JumpableWorkflowActivity]

  def prepareJumpTo(): JumpToBuilder
}
