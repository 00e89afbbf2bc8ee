/*
 * Wraps a generic entity instance whose type must be "System.WorkflowUserTaskDefinition" and
 * exposes typed getters and setters for it. Every accessor reads or writes the wrapped instance
 * directly, using attribute and association key strings kept in the companion object, so no state
 * is held in the wrapper itself.
 */
package com.dravivo.workflows.definition.domainmodel

import java.util.UUID
import com.dravivo.workflows.external.{EntityId, EntityInstance, EntityInstanceWrapper}
import com.dravivo.workflows.definition.domainmodel.WorkflowUserTaskDefinitionEntity._

case class WorkflowUserTaskDefinitionEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  // Construction fails with IllegalArgumentException for any other entity type.
  require(entityInstance.entityType == Entity)

  /**
   * The ID is stored as text and parsed on each read, so a malformed stored value throws
   * IllegalArgumentException here.
   */
  def getModelId: UUID = UUID.fromString(entityInstance.getValue(Attributes.ModelId))
  def setModelId(id: UUID): Unit = {
    entityInstance.setValue(Attributes.ModelId, id.toString)
  }

  def getName: String = entityInstance.getValue(Attributes.Name)
  def setName(name: String): Unit = {
    entityInstance.setValue(Attributes.Name, name)
  }

  def isObsolete: Boolean = entityInstance.getValue(Attributes.IsObsolete)
  def setObsolete(obsolete: Boolean): Unit = {
    entityInstance.setValue(Attributes.IsObsolete, obsolete)
  }

  def getWorkflowDefinitionId: EntityId = entityInstance.getValue(Associations.WorkflowDefinition)
  def setWorkflowDefinitionId(entityId: EntityId): Unit = {
    entityInstance.setValue(Associations.WorkflowDefinition, entityId)
  }
}

object WorkflowUserTaskDefinitionEntity {
  val Entity = "System.WorkflowUserTaskDefinition"

  /**
   * These key strings are visible only inside the definition package.
   */
  private[definition] object Attributes {
    val ModelId = "ModelGUID"
    val Name = "Name"
    val IsObsolete = "IsObsolete"
  }

  private[definition] object Associations {
    val WorkflowDefinition = "System.WorkflowUserTaskDefinition_WorkflowDefinition"
  }
}
