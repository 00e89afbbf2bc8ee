/*
 * Pairs a condition value with the activity definition that follows it.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.external.ConditionValue

case class ExclusiveSplitFlow(value: ConditionValue, next: WorkflowActivityDefinition)
