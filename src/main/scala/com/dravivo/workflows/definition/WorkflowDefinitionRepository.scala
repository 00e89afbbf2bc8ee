/*
 * Stores workflow definitions and the descriptions of obsolete workflows, looked up by qualified
 * name or by entity id. The public wrapper passes every lookup to an immutable inner repository
 * whose lookup maps are built once, at construction. updateWorkflowDefinition swaps in a copy of
 * that inner repository, which rebuilds the maps.
 */
package com.dravivo.workflows.definition

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import com.dravivo.workflows.external._

/**
 * Volatile so a repository swapped in by updateWorkflowDefinition is visible to other threads;
 * updates are synchronized so that concurrent ones do not overwrite each other.
 */
case class WorkflowDefinitionRepository private (@volatile private var currentRepository: ActualWorkflowDefinitionRepository) {

  def getWorkflowDefinitionOpt(name: String): Option[WorkflowDefinition] =
    currentRepository.getWorkflowDefinitionOpt(name)

  def getWorkflowDefinition(name: String): WorkflowDefinition =
    currentRepository.getWorkflowDefinition(name)

  def getWorkflowDefinition(entityId: EntityId): Either[Option[WorkflowDescription], WorkflowDefinition] =
    currentRepository.getWorkflowDefinition(entityId)

  /**
   * Replaces whichever definition has the same modelId as the new one, leaving the collection
   * unchanged if none matches. The copy keeps the obsolete descriptions.
   */
  def updateWorkflowDefinition(definition: WorkflowDefinition): Unit = synchronized { currentRepository = currentRepository.copy(
    definitions =
      currentRepository.definitions.map(d => if (d.modelId == definition.modelId) definition else d)
  ) }

}

object WorkflowDefinitionRepository {

  def apply(
    definitions: Iterable[WorkflowDefinition],
    obsoleteDescriptions: Iterable[WorkflowDescription]): WorkflowDefinitionRepository =
    WorkflowDefinitionRepository(
      ActualWorkflowDefinitionRepository(definitions, obsoleteDescriptions)
    )

}

private[definition] case class ActualWorkflowDefinitionRepository(
  definitions: Iterable[WorkflowDefinition],
  private val obsoleteDescriptions: Iterable[WorkflowDescription]) {

  /**
   * Built with toMap, so if two definitions share a qualified name or id, the later one in
   * iteration order wins.
   */
  private val definitionByName = definitions.map(d => d.qualifiedName -> d).toMap
  private val definitionById = definitions.map(d => d.id              -> d).toMap
  private val obsoleteById = obsoleteDescriptions.map(d => d.id      -> d).toMap

  def getWorkflowDefinitionOpt(name: String): Option[WorkflowDefinition] = definitionByName.get(name)

  def getWorkflowDefinition(name: String): WorkflowDefinition =
    getWorkflowDefinitionOpt(name).getOrElse(
      throw new DravivoRuntimeException(s"Can't find the workflow definition for '$name'.")
    )

  def getWorkflowDefinition(entityId: EntityId): Either[Option[WorkflowDescription], WorkflowDefinition] =
    // Right holds a current definition. Otherwise Left carries the obsolete description for that
    // id, or None if neither map knows the id.
    definitionById.get(entityId).toRight(obsoleteById.get(entityId))

}
