/*
 * Entry activity of a workflow model, leading to its first activity. Its id is a name-based UUID
 * of the model id plus "-Start", so each model gets a repeatable start id.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.{WorkflowActivityDefinition, _}

case class StartWorkflowActivityDefinition(private val modelId: UUID, override val next: WorkflowActivityDefinition)
  extends SingleOutgoingWorkflowActivityDefinition {

  override val typeName = "Start"
  override val caption = "Start"
  override val id = UUID.nameUUIDFromBytes((modelId + "-Start").getBytes("UTF-8"))

  /**
   * Returns only the type name, "Start".
   */
  override def describe = typeName
}
