/*
 * Loads stored workflow entities, together with their definition, context object and activities,
 * into immutable `Workflow` values, and writes such values back inside a `Transaction`. Loading
 * goes `getWorkflow`/`toWorkflow` → `wrapAsWorkflow`, which resolves the definition and rebuilds
 * activities through `createActivity` and `createWorkflow`. Saving goes `persistWorkflow` →
 * `persistActivities`, which inserts or updates only new or changed activities before the workflow
 * entity is filled and committed. Links between activities are kept as activity ids in memory and
 * as entity ids in storage, so both directions translate through an id map.
 */
package com.dravivo.workflows.instance

import java.util.Date
import java.util.UUID

import com.dravivo.workflows.definition.{WorkflowDefinition, WorkflowDefinitionRepository, WorkflowDescription}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.domainmodel.{WorkflowActivityEntity, WorkflowActivityUserTaskOutcomeEntity, WorkflowEntity}
import com.dravivo.workflows.internal.EitherOps._

class WorkflowRepository(logger: Logger,
                         workflowStorageRepository: WorkflowStorageRepository,
                         workflowDefinitionRepository: WorkflowDefinitionRepository) {

  /**
   * A missing entity yields Left after logging a warning. A definition lookup that returns
   * Left(None) is always an error. Left(Some(description)) is an error unless
   * allowNonExistingDefinition is true; in that case the workflow is built on the description
   * alone.
   */
  private def wrapAsWorkflow(context: ExecutionContext, workflowId: EntityId, entityWrapperOption: Option[WorkflowEntity],
                             allowNonExistingDefinition: Boolean): Either[String, Workflow] = entityWrapperOption.toRight {
    logger.warn(s"Workflow '$workflowId' cannot be loaded because its entity is not found.")
    "Cannot find workflow entity."
  } map { entityWrapper =>
    entityWrapper -> workflowDefinitionRepository.getWorkflowDefinition(entityWrapper.getDefinitionId)
  } toLeftWhen {
    case (entityWrapper, Left(Some(wd))) if !allowNonExistingDefinition =>
      s"Workflow definition $wd for workflow '${ entityWrapper.getName }' (ID: $workflowId) is deleted."
    case (entityWrapper, Left(None)) =>
      s"Workflow definition ${ entityWrapper.getDefinitionId } for workflow '${ entityWrapper.getName }' (ID: $workflowId) is not found."
  } map { case (entityWrapper, defOrMaybeDesc) =>
    // The `get` cannot fail here, because the Left(None) case was already turned into an error
    // above.
    val descOrDefinition: Either[WorkflowDescription, WorkflowDefinition] = defOrMaybeDesc.left.map(_.get)
    val maybeContextObject: Option[EntityInstance] = entityWrapper.getContextObjectId.flatMap(workflowStorageRepository.retrieveById(context, _))
    val activityEntities = WorkflowActivityEntity.read(workflowStorageRepository, context, entityWrapper)
    val activities = activityEntities map (createActivity(descOrDefinition, _))
    // Stored links refer to activity entity ids. This map turns them into in-memory activity ids,
    // and any id with no loaded activity is silently dropped by the flatMap.
    val activityIdByEntityId = activities.map(a => a.entityId -> a.id).toMap
    val (activitiesWithPreviousActivityIdsSet, currentIds) = (
      activities.map(a => a.copy(previousActivityIds = a.entityWrapper.getPreviousIds flatMap activityIdByEntityId.get)),
      entityWrapper.getCurrentActivityIds flatMap activityIdByEntityId.get toSet)
    createWorkflow(descOrDefinition, entityWrapper, maybeContextObject, activitiesWithPreviousActivityIdsSet, currentIds,
      entityWrapper.getParentWorkflowId)
  }

  /**
   * lockForUpdate is passed through to the entity read, so callers that will persist changes can
   * lock the row on load.
   */
  def getWorkflow(context: ExecutionContext, workflowId: EntityId, lockForUpdate: Boolean = false, allowNonExistingDefinition: Boolean = false): Either[String, Workflow] = {
    val entityWrapperOption = WorkflowEntity.read(workflowStorageRepository, context, workflowId, lockForUpdate = lockForUpdate)
    wrapAsWorkflow(context, workflowId, entityWrapperOption, allowNonExistingDefinition)
  }

  def toWorkflow(context: ExecutionContext, workflowEntity: WorkflowEntity, allowNonExistingDefinition: Boolean = false): Either[String, Workflow] =
    wrapAsWorkflow(context, workflowEntity.getId, Some(workflowEntity), allowNonExistingDefinition)

  /**
   * Reuses the workflow's existing entity or creates a new one. The returned copy carries that
   * entity and the refreshed activity map, so a second call updates rather than inserts.
   */
  def persistWorkflow(transaction: Transaction, workflow: Workflow) = {
    val entityWrapper = workflow.maybeEntityWrapper.getOrElse(new WorkflowEntity(transaction.create(WorkflowEntity.Entity)))

    // Activities are persisted first because the current activity ids below must be mapped to the
    // entity ids this step assigns.
    val (changedActivities, activitiesByIdMap) = persistActivities(transaction, workflow, entityWrapper)

    val WorkflowState(state, reason, canRestart, canContinue) = workflow.state
    // Only the state value of the previous state is stored; its reason and flags are rebuilt from
    // the current entity when loading.
    val previousState = workflow.previousState map { case WorkflowState(s, _, _, _) => s } orNull

    entityWrapper.setName(workflow.name)
    entityWrapper.setDescription(workflow.description)
    entityWrapper.setStartTime(workflow.startTime)
    entityWrapper.setEndTime(workflow.endTime.orNull)
    entityWrapper.setDueDate(workflow.dueDate.orNull)
    entityWrapper.setPreviousState(previousState)
    entityWrapper.setDefinitionId(workflow.eitherDescriptionOrDefinition.fold(_.id, _.id))
    // The context object id is only ever written when one is present, so a workflow without one
    // leaves any stored id untouched.
    if (workflow.maybeContextObject.nonEmpty) entityWrapper.setContextObjectId(workflow.maybeContextObject.map(_.id))
    entityWrapper.setState(state)
    entityWrapper.setProcessingState(WorkflowProcessingState.from(workflow.processingState))
    entityWrapper.setCanRestart(canRestart)
    entityWrapper.setCanContinue(canContinue)
    entityWrapper.setReason(reason.orNull)
    entityWrapper.setCurrentActivityIds(workflow.currentIds flatMap activitiesByIdMap.get map (_.entityId) toList)
    // The parent id is likewise only set when defined and is never cleared.
    workflow.parentWorkflowId foreach entityWrapper.setParentWorkflowId
    // Because alphanumeric operators bind loosest, `map (_.entityInstance)` applies to the whole
    // list: the workflow entity, the changed activity entities and their new task outcome
    // entities, all committed together.
    transaction.commit((entityWrapper :: changedActivities.flatMap(_.entity).toList ::: changedActivities.flatMap(_.newActivityTaskOutcomes).flatten.toList map (_.entityInstance)): _*)

    workflow.copy(maybeEntityWrapper = Some(entityWrapper), activityMap = activitiesByIdMap)
  }

  /**
   * Returns the activities that were written and a map by activity id of all activities. Unchanged
   * ones keep their old entities and are not rewritten.
   */
  private def persistActivities(transaction: Transaction, workflow: Workflow, entityWrapper: WorkflowEntity) = {
    val (newActivities, alreadyPersistedActivities) = workflow.activityMap.values.partition(_.entity.isEmpty)
    val newPersistedActivities = newActivities map insertInstanceActivity(transaction, workflow)
    // New activity entities are tied to the workflow entity, which may itself have just been
    // created in this transaction.
    newPersistedActivities.flatMap(_.entity).foreach(_.setWorkflowId(entityWrapper.getId))
    val (updatedPersistedActivities, unchangedActivities) = (alreadyPersistedActivities map { activity =>
      if (activity.isUpdated) (Some(updateActivityEntity(activity.entityWrapper, activity)), None)
      else (None, Some(activity))
    }).unzip
    val changedActivities = updatedPersistedActivities.flatten ++ newPersistedActivities
    val allActivities = unchangedActivities.flatten ++ changedActivities
    val activitiesByIdMap = (allActivities map (a => a.id -> a)).toMap
    changedActivities foreach { activity =>
      // Previous links are translated from activity ids to entity ids. For example, new B with
      // previous [a1], where a1 now has entity e1, is stored as [e1]. Ids without an entity are
      // dropped.
      activity.entity.foreach(_.setPreviousIds(activity.previousActivityIds flatMap (activitiesByIdMap.get(_).flatMap(_.entity.map(_.getId))))) // set correct ordering
      // Pending task outcomes are attached to the activity's entity only now, since a new activity
      // has no entity until inserted above.
      activity.newActivityTaskOutcomes.foreach(_.foreach(_.setActivityId(activity.entityId)))
    }
    (changedActivities, activitiesByIdMap)
  }

  /**
   * With only a description, the activity definition is Left(model id). With a definition, it is
   * looked up in the current model and falls back to Left(model id) when that model no longer
   * contains it.
   */
  private def createActivity(descOrDefinition: Either[WorkflowDescription, WorkflowDefinition], activityEntity: WorkflowActivityEntity): WorkflowActivity = {
    WorkflowActivity(
      eitherIdOrDefinition = descOrDefinition.left.map(_ => activityEntity.getModelId)
        .flatMap(w => w.currentModel.findActivity(_.id == activityEntity.getModelId).toRight(activityEntity.getModelId)),
      versionId = activityEntity.getVersionId,
      state = WorkflowActivityState.from(activityEntity.getState, activityEntity.getStartTime, activityEntity.getEndTime,
        activityEntity.getError),
      entity = Some(activityEntity),
      userTaskId = Option(activityEntity.getUserTaskId),
      subWorkflowId = Option(activityEntity.getSubWorkflowId),
      outcome = for {
        // An outcome is rebuilt only when both its id and its name are stored; either missing
        // gives None.
        id <- activityEntity.getOutcomeId
        name <- activityEntity.getOutcome
      } yield ActivityOutcome (id, name),
      newActivityTaskOutcomes = None,
      actor = activityEntity.getActor,
      actionTime = activityEntity.getActionTime,
      id = activityEntity.getActivityId,
      isMigrationActivity = activityEntity.isMigrationActivity
    )
  }

  private def createWorkflow(eitherDescriptionOrDefinition: Either[WorkflowDescription, WorkflowDefinition],
                             entityWrapper: WorkflowEntity,
                             maybeContextObject: Option[EntityInstance],
                             activities: List[WorkflowActivity],
                             currentIds: Set[UUID],
                             parentWorkflowId: Option[EntityId]): Workflow = {
    // The previous state is rebuilt with a null reason and the current canRestart/canContinue
    // flags, matching what `persistWorkflow` stores.
    Workflow(eitherDescriptionOrDefinition = eitherDescriptionOrDefinition,
      entityWrapper = entityWrapper,
      state = WorkflowState.from(entityWrapper.getState, entityWrapper.getReason, entityWrapper.getCanRestart, entityWrapper.getCanContinue),
      maybeContextObject = maybeContextObject,
      activities = activities,
      previousState = entityWrapper.getPreviousState map (WorkflowState.from(_, null, entityWrapper.getCanRestart, entityWrapper.getCanContinue)),
      currentIds = currentIds,
      parentWorkflowId = parentWorkflowId
    )
  }

  /**
   * Model id, caption and version are set only on insert; every other field comes from
   * `updateActivityEntity`.
   */
  private def insertInstanceActivity(transaction: Transaction, workflow: Workflow)(activity: WorkflowActivity): WorkflowActivity = {
    val activityEntity = new WorkflowActivityEntity(transaction.create(WorkflowActivityEntity.Entity))
    activityEntity.setModelId(activity.definition.id)
    activityEntity.setCaption(activity.definition.caption)
    activityEntity.setVersionId(workflow.definition.version.current.id)
    updateActivityEntity(activityEntity, activity)
  }

  private def updateActivityEntity(activityEntity: WorkflowActivityEntity, activity: WorkflowActivity): WorkflowActivity = {
    val WorkflowActivityState(startTime, state, error, endTime) = activity.state
    activityEntity.setActivityId(activity.id)
    activityEntity.setState(state)
    activityEntity.setStartTime(startTime)
    activityEntity.setIsMigrationActivity(activity.isMigrationActivity)
    activityEntity.setOutcomeId(activity.outcome map (_.id))
    activityEntity.setOutcome(activity.outcome map (_.name))
    activityEntity.setActor(activity.actor)
    activityEntity.setActionTime(activity.actionTime)
    activityEntity.setError(error.orNull)
    activityEntity.setEndTime(endTime.orNull)
    activityEntity.setUserTaskId(activity.userTaskId.orNull)
    activityEntity.setSubWorkflowId(activity.subWorkflowId.orNull)
    // Clearing isUpdated marks the returned activity as in sync with its entity, so
    // `persistActivities` skips it next time unless it changes again.
    activity.copy(entity = Some(activityEntity), isUpdated = false)
  }

  /**
   * Unlike `persistWorkflow`, this commits a single outcome entity on its own, linked to the
   * activity's current entity id.
   */
  def persistActivityTaskOutcome(transaction: Transaction, activity: WorkflowActivity, outcome: String, userId: EntityId, time: Date): Unit = {
    val taskOutcomeEntity = new WorkflowActivityUserTaskOutcomeEntity(transaction.create(WorkflowActivityUserTaskOutcomeEntity.Entity))
    taskOutcomeEntity.setOutcome(outcome)
    taskOutcomeEntity.setUserId(userId)
    taskOutcomeEntity.setTime(time)
    taskOutcomeEntity.setActivityId(activity.entityId)
    transaction.commit(taskOutcomeEntity.entityInstance)
  }
}
