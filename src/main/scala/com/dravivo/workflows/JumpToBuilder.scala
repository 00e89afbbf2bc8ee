package com.dravivo.workflows

/**
 * Collects jumps of current activities and applies them together; each jump gives a new builder.
 */
trait JumpToBuilder {
  def jumpActivityTo(activityToChange: JumpableWorkflowActivity, target: WorkflowActivityDetails): JumpToBuilder

  def applyJumpTo(): Workflow
}
