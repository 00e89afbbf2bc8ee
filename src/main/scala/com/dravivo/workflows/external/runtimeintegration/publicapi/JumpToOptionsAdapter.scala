/*
 * Presents a workflow's JumpToDetails as the public JumpToOptions. Each current activity is
 * wrapped in a JumpableWorkflowActivityAdapter that shares the same workflow, and building a jump
 * is handed to JumpToBuilderImpl.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.actions.JumpToDetails
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.{JumpToBuilder, JumpToOptions, JumpableWorkflowActivity, Workflow}

import scala.jdk.CollectionConverters.SeqHasAsJava

case class JumpToOptionsAdapter(private val workflow: Workflow, private val jumpToDetails: JumpToDetails)(implicit context: IContext, workflowComponent: WorkflowComponent) extends JumpToOptions {
  /**
   * Builds a new Java list on every call, in the order of jumpToDetails.currentActivities; no
   * current activities gives an empty list.
   */
  override def getCurrentActivities(): java.util.Collection[_ <: JumpableWorkflowActivity] = {
    (for (currentActivity <- jumpToDetails.currentActivities)
      yield JumpableWorkflowActivityAdapter(workflow, currentActivity)).toList.asJava
  }

  override def prepareJumpTo(): JumpToBuilder = JumpToBuilderImpl(jumpToDetails)
}
