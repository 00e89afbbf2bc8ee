/*
 * Converts workflow instances between the in-memory WorkflowInstance model and stored instance and
 * activity entities. getWorkflow reads the instance entity, resolves its definition and context,
 * and rebuilds the activity path from the stored activity entities. insertWorkflow creates
 * entities for a new instance and every activity on its path; persistWorkflow updates an instance
 * that already has an entity, adding only activities without one and refreshing the last one
 * stored before. Both write through the caller's transaction and return a copy that carries the
 * new entity wrappers.
 */
package com.dravivo.workflows.instance

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition._
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.domainmodel.WorkflowInstanceEntity._
import com.dravivo.workflows.instance.domainmodel.{WorkflowActivityInstanceEntity, WorkflowInstanceEntity}

class WorkflowInstanceRepository(
  workflowRepository: WorkflowRepository,
  transactionManager: TransactionManager,
  workflowDefinitionDatabaseRepository: WorkflowDefinitionDatabaseRepository,
  workflowContextInstanceRepository: WorkflowContextInstanceRepository) {

  /**
   * Returns None when the instance entity or its context can't be read; a missing definition
   * instead aborts the stored instance and throws.
   */
  def getWorkflow(context: WorkflowContext, workflowId: EntityId): Option[WorkflowInstance] = {
    WorkflowInstanceEntity.read(workflowRepository, context, workflowId)
      .flatMap(entityWrapper => {
        workflowDefinitionDatabaseRepository.getWorkflowDefinition(context, DatabaseVersionId(entityWrapper.getDefinitionId))
          .map(workflowDefinition =>
            workflowContextInstanceRepository.getContext(context, entityWrapper.getContextId)
              .map(workflowContextInstance => createWorkflowInstance(workflowDefinition, entityWrapper, workflowContextInstance))
              .map(workflowInstance => entityWrapper.activities.foldLeft(workflowInstance) {
                (wi, activityEntity) => wi.withActivityInstance(createActivityInstance(workflowDefinition, activityEntity))
              }))
          .getOrElse {
            // The definition is gone: mark the stored instance as aborted before failing
            entityWrapper.setState(WorkflowState.Aborted)
            entityWrapper.setReason("Can't find corresponding definition for workflow instance")
            // The abort is committed in a transaction of its own from the transaction manager, so
            // it is kept even though the method then throws.
            transactionManager.withTransaction(context)(_.commit(entityWrapper.entityInstance))
            throw new DravivoRuntimeException(s"Can't find corresponding definition with id '${entityWrapper.getDefinitionId} for workflow instance '$workflowId'")
          }
      })
  }

  def insertWorkflow(transaction: Transaction, instance: WorkflowInstance): WorkflowInstance = {
    // Three lookups in order: the database version of the instance's definition, then a stored
    // definition found by model id alone, then persisting the definition in this transaction. Each
    // getOrElse argument is by-name, so a later step runs only when the earlier one gives None.
    val workflowDefinition = workflowDefinitionDatabaseRepository.getDatabaseVersion(instance.definition)
      .getOrElse(workflowDefinitionDatabaseRepository.getWorkflowDefinition(transaction.transactionContext, ModelOnlyId(instance.definition.modelId))
        .getOrElse(workflowDefinitionDatabaseRepository.persistWorkflowDefinition(transaction, instance.definition)))
    // Each activity is stored with its position on the path, so the third activity gets index 2.
    val activities = instance.path.zipWithIndex.map({ case (activity, index) => insertInstanceActivity(transaction)(activity, index) })
    val activityWrappers = activities.flatMap {
      _.entity
    }

    instance.state match {
      case WorkflowInstanceState(state, reason) =>
        val entityWrapper = new WorkflowInstanceEntity(transaction.create(WorkflowInstanceEntity.Entity), activityWrappers.toList)
        entityWrapper.setWorkflowName(instance.name)
        entityWrapper.setStartTime(instance.startTime)
        instance.endTime.foreach(entityWrapper.setEndTime)
        instance.dueDate.foreach(entityWrapper.setDueDate)
        entityWrapper.setDefinitionId(workflowDefinition.id.entityId)
        entityWrapper.setContextId(instance.context.id)
        entityWrapper.setState(state)
        reason.foreach(entityWrapper.setReason)
        // Links every activity entity to the instance entity's id before the commit, so the link
        // is written with them.
        activityWrappers.foreach(_.setWorkflowId(entityWrapper.getId))

        // The instance entity and all activity entities are committed together in the caller's
        // transaction.
        transaction.commit(entityWrapper.entityInstance, activities.flatMap(_.entity).map(_.entityInstance).toList: _*)

        // The copy holds the resolved definition, so later reads and updates refer to its database
        // id.
        instance.copy(maybeEntityWrapper = Some(entityWrapper), path = activities, definition = workflowDefinition)
    }
  }

  /**
   * Needs an instance that already has an entity wrapper, from insertWorkflow or getWorkflow.
   */
  def persistWorkflow(transaction: Transaction, workflowInstance: WorkflowInstance): WorkflowInstance = {
    val entityWrapper = workflowInstance.entityWrapper
    // Indices count positions on the whole path, so with three stored activities on a
    // five-activity path the two new ones get 3 and 4.
    val newActivities = workflowInstance.path.zipWithIndex
      .filter(_._1.entity.isEmpty)
      .map { case (activity, index) => insertInstanceActivity(transaction)(activity, index) }
    newActivities.flatMap(_.entity).foreach(_.setWorkflowId(entityWrapper.getId))

    // Only the last stored activity entity is refreshed from its matching path entry, found by
    // entity equality; earlier stored activities are not rewritten.
    val previousLastActivity: Option[WorkflowActivityInstance] = entityWrapper.activities.lastOption
      .flatMap(lastActivityEntity => workflowInstance.path.find(_.entity.contains(lastActivityEntity)).map(lastActivity =>
        lastActivity.state match {
          case WorkflowActivityInstanceState(_, state, error, endTime) =>
            lastActivityEntity.setState(state)
            error.foreach(lastActivityEntity.setError)
            endTime.foreach(lastActivityEntity.setEndTime)
            lastActivity.taskInstanceId.foreach(lastActivityEntity.setTaskId)
            lastActivity.copy(entity = Some(lastActivityEntity))
        }
      ))

    workflowInstance.state match {
      case WorkflowInstanceState(state, reason) =>
        entityWrapper.setState(state)
        entityWrapper.setStartTime(workflowInstance.startTime)
        workflowInstance.endTime.foreach(entityWrapper.setEndTime)
        workflowInstance.dueDate.foreach(entityWrapper.setDueDate)
        reason.foreach(entityWrapper.setReason)

        // Commits the instance entity, the refreshed last activity if any, and the new activity
        // entities.
        transaction.commit(entityWrapper.entityInstance, previousLastActivity.flatMap(_.entity).map(_.entityInstance).toList ::: newActivities.flatMap(_.entity).map(_.entityInstance).toList: _*)

        // The last stored activity is dropped here and re-added as its refreshed copy; for a path
        // A, B (stored) and C (new) this gives old [A], previous B, new [C], so the result is A,
        // B, C.
        val oldActivities = workflowInstance.path.filter(_.entity.nonEmpty).dropRight(1)
        val allActivities = (oldActivities ++ previousLastActivity.toVector) ++ newActivities

        workflowInstance.copy(maybeEntityWrapper = Some(entityWrapper.copy(activities = allActivities.flatMap(_.entity).toList)), path = allActivities)
    }
  }

  /**
   * Throws when the definition has no activity with the stored model id.
   */
  private def createActivityInstance(workflowDefinition: WorkflowDefinition[DatabaseVersionId], activityEntity: WorkflowActivityInstanceEntity) =
    WorkflowActivityInstance(
      workflowDefinition.findActivity(activityEntity.getModelId).getOrElse(throw new DravivoRuntimeException(s"Can't find workflow activity with id '${activityEntity.getModelId}''")),
      WorkflowActivityInstanceState.from(activityEntity.getState, activityEntity.getStartTime, activityEntity.getEndTime, activityEntity.getError),
      Some(activityEntity),
      Option(activityEntity.getTaskId))

  /**
   * Builds the instance from the stored state and reason; its activities are added afterwards by
   * getWorkflow's fold.
   */
  private def createWorkflowInstance(workflowDefinition: WorkflowDefinition[DatabaseVersionId], entityWrapper: WorkflowInstanceEntity, workflowContextInstance: WorkflowContextInstance) =
    WorkflowInstance(
      workflowDefinition,
      workflowContextInstance,
      entityWrapper = entityWrapper,
      state = WorkflowInstanceState.from(entityWrapper.getState, entityWrapper.getReason))

  /**
   * Always creates a new activity entity, even if the activity already has one. Error, end time
   * and task id are written only when present. Nothing is committed here: the caller commits the
   * returned entity.
   */
  private def insertInstanceActivity(transaction: Transaction)(activity: WorkflowActivityInstance, index: Int): WorkflowActivityInstance = {
    activity.state match {
      case WorkflowActivityInstanceState(startTime, state, error, endTime) =>
        val activityEntity = new WorkflowActivityInstanceEntity(transaction.create(WorkflowActivityInstanceEntity.Entity))
        activityEntity.setModelId(activity.definition.id)
        activityEntity.setCaption(activity.definition.caption)
        activityEntity.setState(state)
        activityEntity.setIndex(index)
        activityEntity.setStartTime(startTime)

        error.foreach(activityEntity.setError)
        endTime.foreach(activityEntity.setEndTime)
        activity.taskInstanceId.foreach(activityEntity.setTaskId)

        activity.copy(entity = Some(activityEntity))
    }
  }
}
