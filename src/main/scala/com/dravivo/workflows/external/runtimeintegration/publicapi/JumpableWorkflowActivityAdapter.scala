/*
 * Presents one CurrentActivity as a public JumpableWorkflowActivity. Its own details and each of
 * its targets are wrapped in WorkflowActivityDetailsAdapter, so callers see the activity and the
 * places it may jump to.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.actions.CurrentActivity
import com.dravivo.workflows.{JumpableWorkflowActivity, Workflow, WorkflowActivityDetails}

import scala.jdk.CollectionConverters.SeqHasAsJava

case class JumpableWorkflowActivityAdapter(private val workflow: Workflow, private val currentActivity: CurrentActivity)(implicit context: IContext) extends JumpableWorkflowActivity {
  override def getDetails(): WorkflowActivityDetails = WorkflowActivityDetailsAdapter(currentActivity.details)

  /**
   * Targets keep their source order, and a fresh Java list is built on every call.
   */
  override def getApplicableTargets(): java.util.Collection[_ <: WorkflowActivityDetails] = {
    (for (detail <- currentActivity.targets)
      yield WorkflowActivityDetailsAdapter(detail)).toList.asJava
  }
}
