/*
 * Describes a workflow activity that calls a microflow with callSettings, whose outgoing branches
 * are ConditionFlow values, plus an optional merge activity.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.WorkflowActivityDefinition

case class CallMicroflowTaskActivityDefinition(override val id: UUID,
                                          override val caption: String,
                                          callSettings: MicroflowCallSettings,
                                          outgoingFlows: List[ConditionFlow],
                                          merge: Option[WorkflowActivityDefinition]
                                     ) extends OutcomeBasedActivityDefinition {
  /**
   * Constant type label identifying this activity kind.
   */
  override val typeName = "CallMicroflow"
}
