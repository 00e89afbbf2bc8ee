package com.dravivo.workflows

/**
 * A current activity of a workflow with the activities it may jump to.
 */
trait JumpableWorkflowActivity {
  def getDetails: WorkflowActivityDetails

  def getApplicableTargets(): java.util.Collection[_ <: WorkflowActivityDetails]
}
