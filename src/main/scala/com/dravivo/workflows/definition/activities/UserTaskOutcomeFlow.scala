/*
 * An outgoing flow that a user task takes when its outcome equals value.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.WorkflowActivityDefinition

import java.util.UUID

case class UserTaskOutcomeFlow(id: UUID, value: String, next: WorkflowActivityDefinition) extends OutcomeBasedFlow {
  override def describe: String = value
}
