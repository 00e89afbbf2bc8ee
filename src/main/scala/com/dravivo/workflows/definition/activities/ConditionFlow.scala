/*
 * Pairs a condition value with the activity definition that follows it, under its own id.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.ConditionValue

case class ConditionFlow(id: UUID, value: ConditionValue, next: WorkflowActivityDefinition) extends OutcomeBasedFlow {
  /**
   * The flow's description comes from its condition value, not from the next activity.
   */
  override def describe = this.value.describe
}
