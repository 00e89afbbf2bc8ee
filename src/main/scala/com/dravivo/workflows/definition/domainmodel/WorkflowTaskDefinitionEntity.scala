/*
 * Gives typed access to a generic entity instance of type System.WorkflowTaskDefinition. Each
 * accessor reads or writes one value under a key from the companion's Attributes or Associations,
 * covering the model id, name, obsolete flag and the link to the parent workflow definition.
 * Construction rejects any other entity type.
 */
package com.dravivo.workflows.definition.domainmodel

import java.util.UUID

import com.dravivo.workflows.definition.domainmodel.WorkflowTaskDefinitionEntity.{Associations, Attributes}
import com.dravivo.workflows.external.{EntityId, EntityInstance, EntityInstanceWrapper}

case class WorkflowTaskDefinitionEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  // Throws IllegalArgumentException on a mismatched type, so every accessor below can assume these
  // keys apply.
  require(entityInstance.entityType == WorkflowTaskDefinitionEntity.Entity)

  /**
   * The id is stored as text, and UUID.fromString throws if the stored value is not a UUID string.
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

object WorkflowTaskDefinitionEntity {
  val Entity = "System.WorkflowTaskDefinition"

  private[definition] object Attributes {
    val ModelId = "ModelGUID"
    val Name = "Name"
    val IsObsolete = "IsObsolete"
  }

  private[definition] object Associations {
    val WorkflowDefinition = "System.TaskDefinition_WorkflowDefinition"
  }

}
