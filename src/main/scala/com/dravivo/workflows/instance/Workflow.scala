/*
 * Models one workflow instance as an immutable case class: every change returns a copy with an
 * updated activity map, set of current activity ids, state and processing state. The companion
 * either starts a fresh instance with only the start activity current, or rebuilds one around a
 * persisted entity wrapper. Transition methods move an activity into a finished, replaced,
 * suspended, aborted or failed state and swap ids in the current set. Continuing a paused or
 * failed workflow replaces current activities with migration copies, then a helper adds activities
 * for parallel-split branches and merges never activated.
 */
package com.dravivo.workflows.instance

import java.util.{Date, UUID}

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.{ParallelBranchDefinition, ParallelSplitActivityDefinition, ParallelSplitBranchStopperActivityDefinition, ParallelSplitMergeActivityDefinition}
import com.dravivo.workflows.definition.{WorkflowActivityDefinition, WorkflowDefinition, WorkflowDescription}
import com.dravivo.workflows.external.{EntityId, EntityInstance, EntityInstanceContainer}
import com.dravivo.workflows.instance.WorkflowActivityState.{ActivityAborted, ActivityFailed, ActivityFinished, ActivityReplaced, ActivitySuspended}
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity

object Workflow {

  /**
   * Starts the clock now and makes the definition's start activity the only current one; no entity
   * wrapper is set, so id and entityInstance throw until one is attached, and describe reports it
   * as not persisted.
   */
  def create(definition: WorkflowDefinition, contextObject: EntityInstance, name: String, description: String,
             dueDate: Option[Date]): Workflow = {

    val startActivity = WorkflowActivity(Right(definition.currentModel.startActivity), definition.version.current.id)

    Workflow(
      Right(definition),
      Some(contextObject),
      name,
      description,
      new Date(),
      None,
      dueDate,
      Map(startActivity.id -> startActivity),
      state = WorkflowState.InProgress,
      currentIds = Set(startActivity.id),
      maybeEntityWrapper = None,
      previousState = None,
      processingState = WorkflowProcessingState.OnStateChange,
      parentWorkflowId = None
    )
  }

  /**
   * Rebuilds a persisted workflow without activities: the activity map and current ids stay empty,
   * which passes the constructor check, and there is no parent id.
   */
  def apply(eitherDescriptionOrDefinition: Either[WorkflowDescription, WorkflowDefinition],
            entityWrapper: WorkflowEntity,
            state: WorkflowState,
            maybeContextObject: Option[EntityInstance],
            previousState: Option[WorkflowState]): Workflow = {
    Workflow(
      eitherDescriptionOrDefinition,
      maybeContextObject,
      entityWrapper.getName,
      entityWrapper.getDescription,
      entityWrapper.getStartTime,
      entityWrapper.getEndTime,
      entityWrapper.getDueDate,
      Map.empty,
      state = state,
      previousState = previousState,
      currentIds = Set.empty,
      processingState = WorkflowProcessingState.from(entityWrapper.getProcessingState),
      maybeEntityWrapper = Some(entityWrapper),
      parentWorkflowId = None
    )
  }

  /**
   * Activities are keyed by id, so a repeated id keeps the last one; every id in currentIds must
   * be among the activities or construction fails with IllegalArgumentException.
   */
  def apply(eitherDescriptionOrDefinition: Either[WorkflowDescription, WorkflowDefinition],
            entityWrapper: WorkflowEntity,
            state: WorkflowState,
            maybeContextObject: Option[EntityInstance],
            activities: List[WorkflowActivity],
            previousState: Option[WorkflowState],
            currentIds: Set[UUID],
            parentWorkflowId: Option[EntityId]): Workflow = {
    Workflow(
      eitherDescriptionOrDefinition,
      maybeContextObject,
      entityWrapper.getName,
      entityWrapper.getDescription,
      entityWrapper.getStartTime,
      entityWrapper.getEndTime,
      entityWrapper.getDueDate,
      activities.map(a => a.id -> a).toMap,
      state = state,
      previousState = previousState,
      currentIds = currentIds,
      processingState = WorkflowProcessingState.from(entityWrapper.getProcessingState),
      maybeEntityWrapper = Some(entityWrapper),
      parentWorkflowId = parentWorkflowId
    )
  }

}

// to prevent accidental creations, create method on companion should be used instead
case class Workflow private[workflows](eitherDescriptionOrDefinition: Either[WorkflowDescription, WorkflowDefinition],
                                       maybeContextObject: Option[EntityInstance],
                                       name: String,
                                       description: String,
                                       startTime: Date,
                                       endTime: Option[Date],
                                       dueDate: Option[Date],
                                       activityMap: Map[UUID, WorkflowActivity] = Map.empty,
                                       state: WorkflowState,
                                       currentIds: Set[UUID],
                                       previousState: Option[WorkflowState] = None,
                                       processingState: WorkflowProcessingState = WorkflowProcessingState.Ready,
                                       private[instance] val maybeEntityWrapper: Option[WorkflowEntity],
                                       parentWorkflowId: Option[EntityId])
  extends EntityInstanceContainer {

  def id: EntityId = entityWrapper.getId

  override def entityInstance: EntityInstance = entityWrapper.entityInstance

  // Runs on every construction, copies included, so methods first merge activities into the map
  // and only then add their ids to currentIds.
  require(currentIds.forall(activityMap.keySet.contains))

  /**
   * Throws IllegalStateException for instances built by create that have no wrapper yet.
   */
  private[instance] def entityWrapper: WorkflowEntity = maybeEntityWrapper.getOrElse(throw new IllegalStateException())

  /**
   * Only instances built from a Right definition have one; createActivity, restart and continue
   * throw on description-only instances.
   */
  def definition: WorkflowDefinition = eitherDescriptionOrDefinition.getOrElse(throw new IllegalStateException())

  def describe: String = {
    def describeDefinition = eitherDescriptionOrDefinition.fold(_.name, _.qualifiedName)

    s"Workflow '$name' (${maybeEntityWrapper.map(e => s"ID: '${e.getId}'").getOrElse("Not persisted yet")} [${describeDefinition}])"
  }

  def contextObject: EntityInstance = maybeContextObject.getOrElse(throw new IllegalStateException())

  /**
   * Built from a Set, so the list order carries no meaning; ids without a map entry are dropped.
   */
  def current: List[WorkflowActivity] = currentIds.flatMap(activityMap.get).toList

  /**
   * Predecessor ids with no entry in the activity map are skipped.
   */
  def previous(activity: WorkflowActivity): List[WorkflowActivity] = {
    activity.previousActivityIds flatMap activityMap.get
  }

  def createActivity(activityDefinition: WorkflowActivityDefinition): WorkflowActivity = {
    WorkflowActivity(
      Right(activityDefinition),
      definition.version.current.id
    )
  }

  def withActivity(activity: WorkflowActivity): Workflow = withActivities(List(activity))

  /**
   * Entries with an existing id overwrite the stored activity, which is how transitioned copies
   * replace their originals.
   */
  def withActivities(activities: List[WorkflowActivity]): Workflow = copy(
    activityMap = activityMap ++ activities.map(a => a.id -> a)
  )

  /**
   * Example: currentIds {A}, current A, next [B, C] gives A finished, B and C linked back to A,
   * currentIds {B, C}; the linked copies are returned so callers keep working with them.
   */
  def transitionTo(current: WorkflowActivity, next: List[WorkflowActivity]): (Workflow, List[WorkflowActivity]) = {
    val updatedNext = next map (_ withPrevious current)
    val updatedWorkflow = (withActivities(current.transitionTo(ActivityFinished(_)) :: updatedNext)
      copy (currentIds = (currentIds - current.id) ++ next.map(_.id)))
    (updatedWorkflow, updatedNext)
  }

  /**
   * Unlike transitionTo, the left activity is marked replaced rather than finished.
   */
  def adhocJumpTo(current: WorkflowActivity, next: WorkflowActivity): Workflow = {
    val updatedNext = next withPrevious current
    withActivities(List(current.transitionTo(ActivityReplaced(_)), updatedNext)) copy (currentIds = currentIds - current.id + next.id)
  }

  /**
   * Same as adhocJumpTo but without linking next back to current; continue uses it to swap in
   * migration copies.
   */
  def upgradeTo(current: WorkflowActivity, next: WorkflowActivity): Workflow = {
    withActivities(List(current.transitionTo(ActivityReplaced(_)), next)) copy (currentIds = currentIds - current.id + next.id)
  }

  /**
   * The activity stays in currentIds.
   */
  def suspend(current: WorkflowActivity): Workflow = {
    withActivity(current.transitionTo(ActivitySuspended))
  }

  /**
   * Completes the whole workflow; currentIds is left as it was.
   */
  def finish(current: WorkflowActivity): Workflow = {
    withActivity(current.transitionTo(ActivityFinished(_)))
      .copy(endTime = Some(new Date), state = WorkflowState.Completed, processingState = WorkflowProcessingState.OnStateChange)
  }

  /**
   * Every current activity is aborted with the reason, and the Aborted state inherits canRestart
   * from the prior state so restart can check it later.
   */
  def abort(reason: String): Workflow = {
    val updatedActivities = current map (_ transitionTo (ActivityAborted(_, reason)))
    withActivities(updatedActivities) copy(state = WorkflowState.Aborted(reason, state.canRestart), endTime = Some(new Date), processingState = WorkflowProcessingState.OnStateChange)
  }

  /**
   * Fails with IllegalArgumentException unless the state allows restart; the new start activity is
   * linked to all current activities, which are marked replaced, and becomes the only current one.
   */
  def restart(): Workflow = {
    require(state.canRestart, "Can't restart this workflow")
    val startActivity = WorkflowActivity(Right(definition.currentModel.startActivity), definition.version.current.id) withPrevious current

    val updatedActivities = current map (_ transitionTo (ActivityReplaced(_)))
    withActivities(updatedActivities :+ startActivity).copy(
      endTime = None,
      state = previousState.getOrElse(WorkflowState.InProgress),
      currentIds = Set(startActivity.id),
      processingState = WorkflowProcessingState.OnStateChange
    )
  }

  /**
   * Only current activities in a failed state are passed to retryActivity; the failed ones stay in
   * the map unchanged but their ids are swapped for the new ones, and the state becomes InProgress
   * without reading previousState.
   */
  def retry(retryActivity: (WorkflowActivity) => WorkflowActivity): Workflow = {
    val failedActivities = current.filter(a => a.state.isFailed)
    val newActivities = failedActivities map retryActivity

    withActivities(newActivities).copy(
      endTime = None,
      state = WorkflowState.InProgress,
      currentIds = currentIds -- failedActivities.map(_.id) ++ newActivities.map(_.id),
      processingState = WorkflowProcessingState.OnStateChange
    )
  }

  def continue(): Workflow = {
    require(state.canContinue, "Can't continue this workflow")
    // The fold threads the workflow through each upgrade so every step builds on the previous
    // copy.
    val continuedWorkflow = (current.foldLeft(this) {
      case (workflow, activity) =>
        workflow.upgradeTo(activity, activity.createMigrationCopy(workflow.definition))
    } copy(
      state = previousState.getOrElse(WorkflowState.InProgress),
      processingState = WorkflowProcessingState.OnStateChange
    ))
    // Runs after the state is restored so that missing parallel-split activities are added on top
    // of the migrated ones.
    WorkflowContinuationHelper(continuedWorkflow).createActivitiesForCurrentParallelSplits()
  }

  /**
   * The remembered state is the caller's prevState, not necessarily the current state.
   */
  def pause(reason: Option[String], prevState: WorkflowState): Workflow = {
    copy(
      state = WorkflowState.Paused(reason),
      previousState = Some(prevState),
      processingState = WorkflowProcessingState.OnStateChange
    )
  }

  /**
   * Clears previousState, unlike restart and continue.
   */
  def unpause(state: WorkflowState): Workflow =
    copy(state = state, previousState = None, processingState = WorkflowProcessingState.OnStateChange)

  def resolveFailure(): Workflow = {
    // Allowed only when the workflow is failed and no current activity is still failed; the
    // exception lists each current activity with its state.
    if (!state.isFailed || current.exists(_.state.isFailed)) {
      val currentActivityDescription = current map { a => s"${a.id} - ${a.state}" } mkString ", "
      throw new DravivoRuntimeException(s"Workflow $describe is not in the right state ($state, current activities: $currentActivityDescription, previous: $previousState)")
    }
    copy(state = previousState.getOrElse(WorkflowState.InProgress), previousState = None, processingState = WorkflowProcessingState.OnStateChange)
  }

  def updateAndSuspend(activity: WorkflowActivity): Workflow =
    withActivity(activity transitionTo ActivitySuspended)

  def updateAndError(activity: WorkflowActivity, msg: String): Workflow = {
    val workflowWithUpdatedActivity = withActivity(activity transitionTo (ActivityFailed(_, msg)))
    // The activity is always marked failed, but the workflow only becomes Failed, remembering its
    // prior state, while runnable; a non-runnable workflow keeps its state.
    if (state.isRunnable) {
      workflowWithUpdatedActivity.copy(state = WorkflowState.Failed(msg), previousState = Some(state), processingState = WorkflowProcessingState.OnStateChange)
    } else
      workflowWithUpdatedActivity
  }

  def stopBranch(current: WorkflowActivity): Workflow = {
    // Calling it again on a finished activity changes nothing; currentIds is never touched.
    if (current.state.isFinished)
      return this
    withActivity(current transitionTo (ActivityFinished(_)))
  }

  def link(current: WorkflowActivity, previous: WorkflowActivity): (Workflow, WorkflowActivity) = {
    // Only previous's id leaves the current set; newCurrent's id is not added here.
    val newCurrent = current withPrevious previous
    (withActivity(newCurrent) copy (currentIds = currentIds - previous.id), newCurrent)
  }

}

/**
 * Wraps a migrated workflow to add activities for parallel splits that the current activities sit
 * inside.
 */
case class WorkflowContinuationHelper(workflow: Workflow) {

  private def isActivated(activity: WorkflowActivityDefinition): Boolean = {
    // Counts any recorded activity in any state, not just current ones.
    workflow.activityMap.values.exists(_.definitionId == activity.id)
  }

  // Activates the merge and the not yet activated branches of every parallel split the current activities are in
  def createActivitiesForCurrentParallelSplits(): Workflow = {
    // Finished branch stoppers behind a current merge are added so their branches count as active;
    // each definition then maps to the (split, branch) pairs enclosing it.
    val parallelSplitsWithBranches = (workflow.current ::: workflow.current.flatMap(collectFinishedBranchStoppers))
      .map(_.definition)
      .flatMap(collectParallelSplits)

    // Example: a split with branches b1, b2, b3, a current activity in b1 and no merge yet yields
    // the merge plus the first activities of b2 and b3; splits with nothing missing are dropped.
    val splitsWithNotActivatedActivities = parallelSplitsWithBranches.distinct
      .groupMap(_._1)(_._2)
      .map { case (split, activeBranches) => split -> (withMerge(split) ::: split.branches.diff(activeBranches).map(_.next)) }
      .filter(_._2.nonEmpty)

    splitsWithNotActivatedActivities.foldLeft(workflow) {
      case (acc, (split, activityDefinitions)) =>
        // Looks back from the current activities for the latest activity of this split, which the
        // new activities link to.
        val splitActivity = findMostRecentActivity(acc.current, split)
          .getOrElse(throw new DravivoRuntimeException("Can't continue this workflow: parallel split is not available in executed activities."))

        activityDefinitions.foldLeft(acc) {
          case (wf, activityDefinition) =>
            // Each new activity is flagged as a migration activity and made current; folding over
            // wf keeps earlier additions.
            val activity = wf.createActivity(activityDefinition).withPrevious(splitActivity).copy(isMigrationActivity = true)
            wf.withActivity(activity).copy(currentIds = wf.currentIds + activity.id)
        }
    }
  }

  private def collectFinishedBranchStoppers(activity: WorkflowActivity): List[WorkflowActivity] = {
    // Only merge activities are inspected; a replaced predecessor with the same definition is an
    // earlier copy of this merge, so its own predecessors are searched instead.
    activity.eitherIdOrDefinition match {
      case Right(_: ParallelSplitMergeActivityDefinition) =>
        workflow.previous(activity) flatMap { a =>
          if (a.state.isFinished && a.eitherIdOrDefinition.exists(_.isInstanceOf[ParallelSplitBranchStopperActivityDefinition])) {
            List(a)
          } else if (a.state.isReplaced && a.definitionId == activity.definitionId) {
            collectFinishedBranchStoppers(a)
          } else {
            List()
          }
        }
      case _ => List()
    }
  }

  private def collectParallelSplits(activity: WorkflowActivityDefinition): List[(ParallelSplitActivityDefinition, ParallelBranchDefinition)] = {
    // A merge is located through its split, so it marks the branch of the split enclosing that
    // split; otherwise predecessors are walked back until a split is reached directly.
    activity match {
      case m: ParallelSplitMergeActivityDefinition => collectParallelSplits(m.parallelSplit)
      case _ => workflow.definition.currentModel.previous(activity) flatMap {
        case s: ParallelSplitActivityDefinition => s.branches.find(_.next == activity).map((s, _))
        case a: WorkflowActivityDefinition => collectParallelSplits(a)
      }
    }
  }

  @scala.annotation.tailrec
  private def findMostRecentActivity(activities: List[WorkflowActivity], definition: WorkflowActivityDefinition): Option[WorkflowActivity] = {
    activities match {
      // Reaching an empty list means the split was never executed, which makes the caller throw.
      case Nil => None
      // Searches depth-first back along the previous links, starting from the given activities.
      // The first activity with the definition's id is the one returned.
      case h :: t => if (h.definitionId == definition.id) Some(h) else findMostRecentActivity(workflow.previous(h) ::: t, definition)
    }
  }

  /**
   * The merge is optional and is left out once any activity for it exists.
   */
  private def withMerge(split: ParallelSplitActivityDefinition): List[ParallelSplitMergeActivityDefinition] = split.merge.filterNot(isActivated).toList

}
