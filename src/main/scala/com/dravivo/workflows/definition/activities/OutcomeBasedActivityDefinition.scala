/*
 * Gives outcome-based activities their successors by taking each outgoing flow's next activity, in
 * flow order, one entry per flow.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.{MultiOutgoingWorkflowActivityDefinition, SubFlow, WorkflowActivityDefinition}

trait OutcomeBasedActivityDefinition extends MultiOutgoingWorkflowActivityDefinition {
  def outgoingFlows: List[OutcomeBasedFlow]
  override def next: List[WorkflowActivityDefinition] = outgoingFlows map (_.next)
}

trait OutcomeBasedFlow extends SubFlow
