/*
 * Activity definition that stores, besides id and caption, the UUID of the destination activity to
 * jump to.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.WorkflowActivityDefinition

case class JumpToActivityDefinition(id: UUID, caption: String, destinationId: UUID) extends WorkflowActivityDefinition {
  override val typeName: String = WorkflowActivityDefinition.JumpTo
}
