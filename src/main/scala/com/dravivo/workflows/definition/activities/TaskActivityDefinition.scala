/*
 * Marks an outcome-based activity definition that also carries a workflow task definition.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.WorkflowTaskDefinition

trait TaskActivityDefinition extends OutcomeBasedActivityDefinition {
  def taskDefinition: WorkflowTaskDefinition
}
