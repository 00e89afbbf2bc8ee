/*
 * Wraps a generic entity instance whose type must be "System.WorkflowVersion": a version hash and
 * model JSON, plus links to a previous version, an owning workflow definition and a list of user
 * task definitions. Getters and setters read and write the wrapped instance directly through key
 * strings from the companion object. The companion's readVersions fetches the versions linked to
 * one workflow definition through the repository and wraps each of them, so that each one passes
 * the same type check.
 */
package com.dravivo.workflows.definition.domainmodel

import java.util.Date

import com.dravivo.workflows.external.{EntityId, EntityInstance, EntityInstanceWrapper, ExecutionContext, WorkflowStorageRepository}

case class WorkflowVersionEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  // Wrapping an instance of another entity type throws IllegalArgumentException here.
  require(entityInstance.entityType == WorkflowVersionEntity.Entity)

  /**
   * The creation date comes from the instance itself rather than from an attribute, so there is no
   * setter for it.
   */
  def getCreatedDate: Date = entityInstance.getCreatedDate

  def getVersionHash: String = entityInstance.getValue(WorkflowVersionEntity.Attributes.VersionHash)
  def setVersionHash(versionHash: String): Unit = {
    entityInstance.setValue(WorkflowVersionEntity.Attributes.VersionHash, versionHash)
  }

  def getModelJSON: String = entityInstance.getValue(WorkflowVersionEntity.Attributes.ModelJSON)
  def setModelJSON(modelJSON: String): Unit = {
    entityInstance.setValue(WorkflowVersionEntity.Attributes.ModelJSON, modelJSON)
  }

  /**
   * When the association is unset and getValue yields null, Option turns it into None, so callers
   * can tell whether a predecessor is linked.
   */
  def getPreviousVersionId: Option[EntityId] = {
    Option(entityInstance.getValue(WorkflowVersionEntity.Associations.PreviousVersion))
  }
  def setPreviousVersionId(entityId: EntityId): Unit = {
    entityInstance.setValue(WorkflowVersionEntity.Associations.PreviousVersion, entityId)
  }

  def getWorkflowDefinitionId: EntityId =
    entityInstance.getValue(WorkflowVersionEntity.Associations.WorkflowDefinition)
  def setWorkflowDefinitionId(entityId: EntityId): Unit = {
    entityInstance.setValue(WorkflowVersionEntity.Associations.WorkflowDefinition, entityId)
  }

  def getWorkflowTaskDefinitionIds: List[EntityId] =
    entityInstance.getValue(WorkflowVersionEntity.Associations.WorkflowTaskDefinition)
  /**
   * The given list replaces the stored list of task definition IDs as a whole.
   */
  def setWorkflowTaskDefinitionIds(entityIds: List[EntityId]): Unit = {
    entityInstance.setValue(WorkflowVersionEntity.Associations.WorkflowTaskDefinition, entityIds)
  }
}

object WorkflowVersionEntity {
  val Entity = "System.WorkflowVersion"

  private[definition] object Attributes {
    val VersionHash = "VersionHash"
    val ModelJSON = "ModelJSON"
  }

  private[definition] object Associations {
    val PreviousVersion = "System.WorkflowVersion_PreviousVersion"
    val WorkflowDefinition = "System.WorkflowVersion_WorkflowDefinition"
    val WorkflowTaskDefinition = "System.WorkflowVersion_WorkflowUserTaskDefinition"
  }

  /**
   * Follows the WorkflowDefinition association from the definition's instance and wraps each
   * result; the constructor's check throws if the repository returns an instance of another type.
   */
  def readVersions(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, workflowDefinitionEntity: WorkflowDefinitionEntity) =
    workflowStorageRepository.retrieveByPath(context, workflowDefinitionEntity.entityInstance, Associations.WorkflowDefinition).map(WorkflowVersionEntity(_))
}
