/*
 * Wraps a generic repository entity instance as a workflow definition. Its typed getters and
 * setters read and write named attributes and the current-version association directly on the
 * wrapped instance. The companion object holds the entity type name and the attribute keys. It
 * loads wrappers from a workflow storage repository either by entity id or by model id.
 */
package com.dravivo.workflows.definition.domainmodel

import java.util.UUID

import com.dravivo.workflows.external.RepositoryExpression.{Equals, StringValue}
import com.dravivo.workflows.external._

case class WorkflowDefinitionEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  import WorkflowDefinitionEntity._

  // Wrapping an instance of any other entity type throws IllegalArgumentException, including one
  // returned by either read method.
  require(entityInstance.entityType == Entity)

  /**
   * The model id is stored as text, so a stored value that is not a UUID makes fromString throw.
   */
  def getModelId: UUID = UUID.fromString(entityInstance.getValue(Attributes.ModelId))
  def setModelId(id: UUID): Unit = entityInstance.setValue(Attributes.ModelId, id.toString)

  def getName: String = entityInstance.getValue(Attributes.Name)
  def setName(name: String): Unit = entityInstance.setValue(Attributes.Name, name)

  def getTitle: String = entityInstance.getValue(Attributes.Title)
  def setTitle(title: String): Unit = entityInstance.setValue(Attributes.Title, title)

  def isObsolete: Boolean = entityInstance.getValue(Attributes.IsObsolete)
  def setObsolete(obsolete: Boolean): Unit = entityInstance.setValue(Attributes.IsObsolete, obsolete)

  def isLocked: Boolean = entityInstance.getValue(Attributes.IsLocked)
  def setLocked(locked: Boolean): Unit = entityInstance.setValue(Attributes.IsLocked, locked)

  def getCurrentVersionId: EntityId = entityInstance.getValue(Associations.CurrentVersion)
  def setCurrentVersionId(entityId: EntityId): Unit = entityInstance.setValue(Associations.CurrentVersion, entityId)
}

object WorkflowDefinitionEntity {
  val Entity = "System.WorkflowDefinition"

  object Attributes extends EntityAttributes {
    val ModelId = "ModelGUID"
    val Name = "Name"
    val Title = "Title"
    val IsObsolete = "IsObsolete"
    val IsLocked = "IsLocked"
  }

  private object Associations {
    val CurrentVersion = "System.WorkflowDefinition_CurrentWorkflowVersion"
  }

  private[definition] def read(
    workflowStorageRepository: WorkflowStorageRepository,
    context: ExecutionContext,
    id: EntityId
  ) : Option[WorkflowDefinitionEntity] = {
    // A None from the repository stays None, and a found instance is wrapped.
    workflowStorageRepository
      .retrieveById(context, id)
      .map(WorkflowDefinitionEntity.apply)
  }

  private[definition] def read(
    workflowStorageRepository: WorkflowStorageRepository,
    context: ExecutionContext,
    modelId: UUID,
    lockForUpdate: Boolean
  ): Option[WorkflowDefinitionEntity] = {
    // Matches on the model id's string form and wraps only the first result, so any further
    // matches are ignored; lockForUpdate is passed to the repository unchanged.
    workflowStorageRepository
      .retrieveByPredicate(context, Entity, Equals(Attributes.ModelId, StringValue(modelId.toString)), lockForUpdate)
      .headOption
      .map(WorkflowDefinitionEntity.apply)
  }
}
