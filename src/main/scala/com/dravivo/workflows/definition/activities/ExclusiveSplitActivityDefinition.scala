/*
 * Describes an exclusive split activity: a condition, its condition flows and an optional merge
 * activity; successors come from the outcome-based trait.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.Condition

case class ExclusiveSplitActivityDefinition(id: UUID, caption: String, condition: Condition, outgoingFlows: List[ConditionFlow], merge : Option[WorkflowActivityDefinition]) extends OutcomeBasedActivityDefinition {
  override val typeName = WorkflowActivityDefinition.ExclusiveSplit
}
