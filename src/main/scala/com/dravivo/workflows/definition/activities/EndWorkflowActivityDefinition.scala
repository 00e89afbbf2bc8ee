package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.WorkflowActivityDefinition
import java.util.UUID

/**
 * Explicit and implicit ends share the type name "End".
 */
trait EndWorkflowActivityDefinition extends WorkflowActivityDefinition {
  override val typeName = "End"
}

case class ExplicitEndWorkflowActivityDefinition(override val id: UUID, override val caption: String) extends EndWorkflowActivityDefinition

case class ImplicitEndWorkflowActivityDefinition(private val modelId: UUID) extends EndWorkflowActivityDefinition {
  // Derived from the model id so that the implicit end activity gets a stable id
  override val id = UUID.nameUUIDFromBytes((modelId + "-" + "End").getBytes("UTF-8"))

  override val caption = "End"

  /**
   * An implicit end has only a fixed caption, so it describes itself by type name.
   */
  override def describe = typeName
}
