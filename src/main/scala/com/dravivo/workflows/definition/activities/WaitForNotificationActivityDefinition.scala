/*
 * Describes a workflow activity with one outgoing successor that carries an id, caption, next
 * activity and name, and reports the type name WaitForNotification.
 */
package com.dravivo.workflows.definition.activities

import java.util._

import com.dravivo.workflows.definition._

case class WaitForNotificationActivityDefinition(override val id: UUID, override val caption: String, override val next: WorkflowActivityDefinition, val name: String) extends SingleOutgoingWorkflowActivityDefinition {
  override val typeName = "WaitForNotification"
}
