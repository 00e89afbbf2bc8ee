/*
 * Describes a call-workflow activity that holds the target workflowName, a parameterExpression,
 * the executeAsync flag and exactly one next activity, as a single-outgoing activity definition.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.{SingleOutgoingWorkflowActivityDefinition, WorkflowActivityDefinition}
import com.dravivo.workflows.external.Expression

case class CallWorkflowActivityDefinition(override val id: UUID,
                                     override val caption: String,
                                     workflowName: String,
                                     parameterExpression: Expression,
                                     next: WorkflowActivityDefinition,
                                     executeAsync: Boolean
                                    ) extends SingleOutgoingWorkflowActivityDefinition {
  /**
   * Constant type label for this activity kind, set like the microflow variant's.
   */
  override val typeName = "CallWorkflow"
}
