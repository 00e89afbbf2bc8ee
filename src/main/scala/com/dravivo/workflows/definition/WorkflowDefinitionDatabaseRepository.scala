/*
 * Synchronizes a set of workflow definitions with stored entities inside one transaction. Each
 * definition's entity, user-task entities and version chain are created or updated, and stored
 * definitions left out of the set are flagged obsolete. The companion object holds the entry
 * points and the copying of entity fields. The private class does the per-definition work: it
 * matches task entities by model id, compares the current version hash with the newest stored one
 * to decide whether a version entity is needed, and rebuilds the version list by following
 * previous-version links. The obsolete query excludes the ids of the definitions returned from
 * persisting, so every definition must be persisted before that query runs.
 */
package com.dravivo.workflows.definition

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.domainmodel._
import com.dravivo.workflows.definition.migration.VersionedModelJsonSerialization
import com.dravivo.workflows.external.RepositoryExpression.{Equals, In, Not, Primitive}
import com.dravivo.workflows.external._

/**
  * The WorkflowDefinitionDatabaseRepository handles the persistence of new and updated workflow definitions.
  */
object WorkflowDefinitionDatabaseRepository {

  /**
   * Runs everything in one transaction and returns what was stored, which existing definitions got
   * a new version, which were newly obsoleted, every obsolete definition, and which were
   * reinstated.
   */
  def storeWorkflowDefinitions(transactionManager: TransactionManager,
                               workflowStorageRepository: WorkflowStorageRepository,
                               versionedModelJsonSerialization: VersionedModelJsonSerialization,
                               executionContext: ExecutionContext,
                               workflowDefinitions: Seq[WorkflowDefinition]): WorkflowSynchronizationResult = {
    val databaseRepository = new WorkflowDefinitionDatabaseRepository(workflowStorageRepository, versionedModelJsonSerialization)
    transactionManager.withTransaction(executionContext) { transaction =>
      val (persistedWorkflowDefinitions, upgradedDefinitions, reinstatedDefinitions) = workflowDefinitions.map { definition =>
        // Each entity is read with lockForUpdate set before it is changed, so the read and the
        // write of that definition happen under the same lock.
        val definitionEntity = getWorkflowDefinitionEntity(executionContext, workflowStorageRepository, definition, lockForUpdate = true)
        databaseRepository.persistWorkflowDefinition(transaction, definition, definitionEntity)
      }.unzip3

      // These ids act as the keep-list for the obsolete query below. An empty input therefore
      // marks every non-obsolete stored definition obsolete.
      val persistedWorkflowIds = persistedWorkflowDefinitions.map(_.id)
      val newObsoleteEntities = loadNewObsoletedDefinitions(workflowStorageRepository, executionContext, persistedWorkflowIds)
      // Skips the commit call entirely when nothing new became obsolete.
      if (newObsoleteEntities.nonEmpty) {
        databaseRepository.markObsolete(transaction, newObsoleteEntities)
      }

      // This query runs after markObsolete, inside the same transaction.
      val allObsoleteEntities = workflowStorageRepository.retrieveByPredicate(
        executionContext,
        WorkflowDefinitionEntity.Entity,
        Equals(WorkflowDefinitionEntity.Attributes.IsObsolete, Primitive(true))
      ).map(new WorkflowDefinitionEntity(_))

      WorkflowSynchronizationResult(
        persistedWorkflowDefinitions,
        upgradedDefinitions.flatten,
        newObsoleteEntities.map(e => WorkflowDescription(e)),
        allObsoleteEntities.map(e => WorkflowDescription(e)),
        reinstatedDefinitions.flatten
      )
    }
  }

  /**
   * Unlike persistWorkflowDefinition, this refreshes only the definition entity's own fields. It
   * never creates an entity and throws when none exists for the model id.
   */
  def getAndUpdateWorkflowDefinitionEntity(transaction: Transaction,
                                           storageRepository: WorkflowStorageRepository,
                                           definition: WorkflowDefinition): Unit = {
    val definitionEntity = getWorkflowDefinitionEntity(transaction.transactionContext, storageRepository, definition).getOrElse(
      throw new DravivoRuntimeException(s"Can't find the workflow definition entity for workflow definition model id '${definition.modelId}'"))
    val newEntity = setWorkflowDefinitionEntityValues(definition, definitionEntity)
    transaction.commit(newEntity.entityInstance)
  }

  private[definition] def getWorkflowDefinitionEntity(context: ExecutionContext,
                                                      storageRepository: WorkflowStorageRepository,
                                                      workflowDefinition: WorkflowDefinition,
                                                      lockForUpdate: Boolean = false): Option[WorkflowDefinitionEntity] = {
    WorkflowDefinitionEntity.read(storageRepository, context, workflowDefinition.modelId, lockForUpdate)
  }

  /**
   * Copies the identifying fields and always clears the obsolete flag, so persisting a definition
   * that had been obsoleted reinstates it.
   */
  private def setWorkflowDefinitionEntityValues(definition: WorkflowDefinition, entity: WorkflowDefinitionEntity): WorkflowDefinitionEntity = {
    entity.setModelId(definition.modelId)
    entity.setName(definition.qualifiedName)
    entity.setTitle(definition.currentModel.title)
    entity.setLocked(definition.locked)
    entity.setObsolete(false)
    entity
  }

  // Non-obsolete definitions that were not part of the persisted set
  private def loadNewObsoletedDefinitions(workflowStorageRepository: WorkflowStorageRepository,
                                          executionContext: ExecutionContext,
                                          persistedWorkflowIds: Seq[EntityId]): List[WorkflowDefinitionEntity] = {
    // The keep-list is left out when it is empty, which avoids building an In clause with no
    // values. For persisted ids [a, b], the result is every non-obsolete row except a and b.
    val predicate = if (persistedWorkflowIds.isEmpty) {
      Equals(WorkflowDefinitionEntity.Attributes.IsObsolete, Primitive(false))
    } else {
      Equals(WorkflowDefinitionEntity.Attributes.IsObsolete, Primitive(false)) and
        Not(In(WorkflowDefinitionEntity.Attributes.ID, persistedWorkflowIds.map(Primitive(_))))
    }

    workflowStorageRepository.retrieveByPredicate(
      executionContext,
      WorkflowDefinitionEntity.Entity,
      predicate
    ).map(new WorkflowDefinitionEntity(_))
  }

  /**
   * The two obsolete lists hold descriptions built from entities rather than full definitions,
   * since obsoleted entries have no incoming definition.
   */
  case class WorkflowSynchronizationResult(workflowDefinitions: Seq[WorkflowDefinition],
                                           upgradedDefinitions: Seq[WorkflowDefinition],
                                           newObsoleteDefinitions: Seq[WorkflowDescription],
                                           obsoleteDefinitions: Seq[WorkflowDescription],
                                           reintroducedDefinitions: Seq[WorkflowDefinition])

}

private class WorkflowDefinitionDatabaseRepository(workflowStorageRepository: WorkflowStorageRepository,
                                                   versionedModelJsonSerialization: VersionedModelJsonSerialization) {
  import com.dravivo.workflows.definition.WorkflowDefinitionDatabaseRepository._

  def getWorkflowDefinitionVersionEntities(context: ExecutionContext,
                                           workflowDefinitionEntity: WorkflowDefinitionEntity): List[WorkflowVersionEntity] = {
    // Option turns a missing (null) current version id into None, which makes orderVersions fall
    // back to sorting by creation date.
    orderVersions(
      Option(workflowDefinitionEntity.getCurrentVersionId),
      WorkflowVersionEntity.readVersions(workflowStorageRepository, context, workflowDefinitionEntity)
    )
  }

  /**
   * Sets the flag on every entity first, then passes all of them to a single commit.
   */
  def markObsolete(transaction: Transaction, definitionEntities: List[WorkflowDefinitionEntity]): Unit = {
    definitionEntities.foreach(_.setObsolete(true))
    transaction.commit(definitionEntities.map(_.entityInstance): _*)
  }

  // Returns the persisted definition, the definition again if an existing one got a new version,
  // and the definition again if it was obsolete before
  def persistWorkflowDefinition(transaction: Transaction,
                                definition: WorkflowDefinition,
                                maybeEntity: Option[WorkflowDefinitionEntity])
      : (WorkflowDefinition, Option[WorkflowDefinition], Option[WorkflowDefinition]) = {
    val context: ExecutionContext = transaction.transactionContext
    // Read before setWorkflowDefinitionEntityValues clears the flag. Reading it afterwards would
    // always give false and no reinstatement would be reported.
    val wasObsolete = maybeEntity.exists(_.isObsolete)
    val entity = maybeEntity.getOrElse(new WorkflowDefinitionEntity(transaction.create(WorkflowDefinitionEntity.Entity)))
    // The locked flag always comes from the stored or newly created entity, overriding whatever
    // the incoming definition carried.
    val newDefinition = definition.copy(locked = entity.isLocked)
    val newEntity = setWorkflowDefinitionEntityValues(newDefinition, entity)

    val existingTaskDefinitions = getTaskDefinitions(context, newEntity).map(td => td.getModelId -> td).toMap

    // Each incoming task reuses the stored task entity with the same model id, or gets a newly
    // created one. The stored entity may have been obsolete; updateTaskDefinition clears that
    // flag.
    val updatedTaskDefinitions = newDefinition.taskDefinitions.map(
      taskDefinition => updateTaskDefinition(newEntity, taskDefinition, existingTaskDefinitions.getOrElse(taskDefinition.modelId, new WorkflowUserTaskDefinitionEntity(transaction.create(WorkflowUserTaskDefinitionEntity.Entity))))
    )

    // Stored task entities not reused by any incoming task are kept but flagged obsolete. They are
    // committed together with the rest below.
    val obsoleteTaskDefinitions = (existingTaskDefinitions.values.toSet diff updatedTaskDefinitions.toSet).toList

    obsoleteTaskDefinitions.foreach(_.setObsolete(true))

    val (maybeNewVersion, versions) = updateDefinitionVersions(transaction, newDefinition, newEntity, updatedTaskDefinitions)

    // Only a newly created version moves the current-version pointer. When the hash matches, the
    // pointer stays on the existing newest version.
    maybeNewVersion.foreach(v => newEntity.setCurrentVersionId(v.getId))

    // The definition, any new version, and the reused, new and obsoleted task entities all go into
    // one commit.
    transaction.commit((newEntity :: maybeNewVersion.toList ::: updatedTaskDefinitions ::: obsoleteTaskDefinitions).map(_.entityInstance): _*)

    val persistedDefinition = updateDefinition(newDefinition, newEntity, updatedTaskDefinitions, versions)
    // True only when the entity already existed and a new version was created. A brand-new
    // definition always gets a first version but is not reported as upgraded.
    val isExistingWorkflowDefinitionWithVersionUpgrade = maybeEntity.flatMap(_ => maybeNewVersion).isDefined
    (persistedDefinition, Some(persistedDefinition).filter(_ => isExistingWorkflowDefinitionWithVersionUpgrade), Some(persistedDefinition).filter(_ => wasObsolete))
  }

  private def updateDefinitionVersions(transaction: Transaction,
                                       definition: WorkflowDefinition,
                                       workflowDefinitionEntity: WorkflowDefinitionEntity,
                                       updatedTaskDefinitions: List[WorkflowUserTaskDefinitionEntity])
  : (Option[WorkflowVersionEntity], List[WorkflowVersion]) = {
    val context: ExecutionContext = transaction.transactionContext
    val currentVersion = definition.version.current
    val existingVersions = getWorkflowDefinitionVersionEntities(context, workflowDefinitionEntity)

    // Only the newest stored version is compared, so returning to an older model's hash still
    // creates a new version. Example: stored [v2, v1] with the same hash as v2 gives (None,
    // [current with v2's id and previous v1, v1]).
    if (existingVersions.headOption.exists(p => p.getVersionHash == currentVersion.versionHash)) {
      val existingVersion = existingVersions.head
      val olderVersions = existingVersions.tail.map(toVersion)
      val previousVersionId = olderVersions.headOption.map(_.id)
      (None, currentVersion.copy(id = existingVersion.getId, previous = previousVersionId) :: olderVersions)
    } else {
      // With a different hash, stored [v2, v1] gives (Some(v3), [current with v3's id and previous
      // v2, v2, v1]). The new entity records the ids of the task entities of this version.
      val workflowVersionEntity = new WorkflowVersionEntity(transaction.create(WorkflowVersionEntity.Entity))
      workflowVersionEntity.setWorkflowDefinitionId(workflowDefinitionEntity.getId)
      workflowVersionEntity.setWorkflowTaskDefinitionIds(updatedTaskDefinitions.map(p => p.getId))
      workflowVersionEntity.setVersionHash(currentVersion.versionHash)
      workflowVersionEntity.setModelJSON(versionedModelJsonSerialization.toJSON(currentVersion.model))
      existingVersions.headOption.foreach(v => workflowVersionEntity.setPreviousVersionId(v.getId))
      val olderVersions = existingVersions.map(toVersion)
      val previousVersionId = olderVersions.headOption.map(_.id)
      (Some(workflowVersionEntity), currentVersion.copy(id = workflowVersionEntity.getId, previous = previousVersionId) :: olderVersions)
    }
  }

  /**
   * No filter on the obsolete flag is applied, so previously obsoleted tasks are found and can be
   * revived when their model id returns.
   */
  private[definition] def getTaskDefinitions(context: ExecutionContext,
                                             workflowDefinitionEntity: WorkflowDefinitionEntity): List[WorkflowUserTaskDefinitionEntity] = {
    workflowStorageRepository.retrieveByPath(
      context,
      workflowDefinitionEntity.entityInstance,
      WorkflowUserTaskDefinitionEntity.Associations.WorkflowDefinition
    ).map(i => new WorkflowUserTaskDefinitionEntity(i))
  }

  private def updateTaskDefinition(workflowDefinitionEntity: WorkflowDefinitionEntity,
                                   taskDefinition: WorkflowUserTaskDefinition,
                                   taskDefinitionEntity: WorkflowUserTaskDefinitionEntity): WorkflowUserTaskDefinitionEntity = {
    taskDefinitionEntity.setWorkflowDefinitionId(workflowDefinitionEntity.getId)
    taskDefinitionEntity.setModelId(taskDefinition.modelId)
    taskDefinitionEntity.setName(taskDefinition.name)
    taskDefinitionEntity.setObsolete(false)
    taskDefinitionEntity
  }

  private def updateDefinition(definition: WorkflowDefinition,
                               definitionEntity: WorkflowDefinitionEntity,
                               taskDefinitions: List[WorkflowUserTaskDefinitionEntity],
                               versions: List[WorkflowVersion]): WorkflowDefinition = {
    // Maps the workflow model id and each task model id to entity ids. With ++, a task model id
    // equal to the workflow model id would win.
    val idMapping = Map(definition.modelId -> definitionEntity.getId) ++ taskDefinitions.map(ti => ti.getModelId -> ti.getId)

    val versionMap = versions.map(p => p.id-> p).toMap
    // head is safe here because updateDefinitionVersions always puts the current version first.
    val currentVersionId = versions.head.id

    definition.copy(
      versionMap = versionMap,
      currentVersionId = currentVersionId,
      idMapping = idMapping
    )
  }

  /**
   * Each step removes the version it found before following its previous link, so a cycle in the
   * links cannot loop forever. Example: current v3 with v3→v2→v1 gives [v3, v2, v1]. The recursion
   * is one call deep per chain link.
   */
  private def orderVersions(currentVersionId: Option[EntityId], versions: List[WorkflowVersionEntity]): List[WorkflowVersionEntity] = {
    currentVersionId.flatMap(p => versions.find(_.getId == p)).map {
      version =>
        // Once the chain ends or names an id that is not in the list, the leftover versions follow,
        // newest first by creation date.
        version :: orderVersions(version.getPreviousVersionId, versions.filterNot(_ == version))
    }.getOrElse(
      versions.sortBy(_.getCreatedDate).reverse // without a known current version, newest first by creation date
    )
  }

  /**
   * Deserializes the stored model JSON on every call, so each ordering of older versions parses
   * all of their models.
   */
  private def toVersion(versionEntity: WorkflowVersionEntity) = {
    WorkflowVersion(versionEntity.getVersionHash, versionedModelJsonSerialization.fromJSON(versionEntity.getModelJSON), versionEntity.getPreviousVersionId, versionEntity.getId)
  }
}
