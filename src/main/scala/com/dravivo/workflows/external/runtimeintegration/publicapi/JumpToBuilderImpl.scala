/*
 * Immutable builder that collects activity jumps for one workflow and then applies them. Each
 * jumpActivityTo call returns a copy with one more source-to-target pair, leaving the earlier
 * builder unchanged. applyJumpTo sends the workflow from jumpToDetails and the collected list to
 * applyJumpToDetails. It wraps the returned value in a WorkflowAdapter.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows
import com.dravivo.workflows.external.actions.{ApplyJumpToDetails, CurrentActivityApplication, JumpTo}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.{JumpToBuilder, JumpableWorkflowActivity, Workflow, WorkflowActivityDetails}

case class JumpToBuilderImpl(private val jumpToDetails: workflows.external.actions.JumpToDetails, private val jumpToActivities: List[CurrentActivityApplication] = List.empty)
                            (implicit context: IContext, workflowComponent: WorkflowComponent) extends JumpToBuilder {
  override def jumpActivityTo(activityToChange: JumpableWorkflowActivity, target: WorkflowActivityDetails): JumpToBuilder = {
    val sourceActivityId = activityToChange.getDetails.getId
    val targetActivityId = target.getId
    // Appending keeps call order, so two calls give a list of two pairs, first call first.
    copy(jumpToActivities = jumpToActivities :+ CurrentActivityApplication(sourceActivityId, JumpTo(targetActivityId)))
  }

  override def applyJumpTo(): Workflow =
    // When applyJumpToDetails yields no value, the whole operation fails with an exception rather
    // than returning a workflow.
    workflowComponent.workflowActions.applyJumpToDetails(context, ApplyJumpToDetails(Some(jumpToDetails.workflow), jumpToActivities))
      .map(value => WorkflowAdapter(value))
      .getOrElse(throw new DravivoRuntimeException("JumpTo operation could not succeed"))
}
