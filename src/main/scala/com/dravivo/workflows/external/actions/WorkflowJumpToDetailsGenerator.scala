/*
 * Builds the data for a jump in a running workflow: each activity the workflow is currently at is
 * paired with its model activity and with the current-model activities it may jump to. The model
 * activity comes from the current model version, or else from the older version the activity ran
 * in. A workflow waiting at a merge is treated as being at the split that owns it, and every such
 * split must still exist in the current model with the same branches; otherwise only an error text
 * is returned. The remaining activities are put in model order. Targets come from walking back to
 * the nearest predecessor still in the current model, then back to the start of its branch, and
 * collecting forward from there.
 */
package com.dravivo.workflows.external.actions

import com.dravivo.workflows.definition.migration.VersionedModel
import com.dravivo.workflows.definition.migration.VersionedModel.{
  ModelVersionActivity,
  NormalVersionActivity,
  OutcomeBasedVersionActivity,
  ParallelSplitVersionActivity,
  WorkflowModelVersion
}
import com.dravivo.workflows.external.{ExecutionContext, TranslatableTexts}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

import java.util.UUID

/**
 * When error is set, currentActivities is always empty.
 */
case class JumpToDetails(
    workflow: Workflow,
    currentActivities: Iterable[CurrentActivity],
    error: Option[String]
)
/**
 * existsInCurrentVersion is false when the activity had to be taken from the older model version
 * the workflow activity ran in.
 */
case class ActivityDetails(
    activity: ModelVersionActivity,
    existsInCurrentVersion: Boolean
)
/**
 * Targets only ever hold activities found in the current model version.
 */
case class CurrentActivity(
    details: ActivityDetails,
    targets: Iterable[ActivityDetails]
)

class WorkflowJumpToDetailsGenerator(
    translatableTexts: TranslatableTexts,
    context: ExecutionContext
) {

  def generateJumpToDetails(workflow: Workflow): JumpToDetails = {
    // Keyed by modelID, which the other steps compare against a workflow activity's definitionId.
    val currentModelActivityDetailsById = workflow.definition.version.current.model.allActivities
      .map(a => a.modelID -> ActivityDetails(a, existsInCurrentVersion = true))
      .toMap
    val (splits, other) = splitsAndOther(workflow)
    // Only when every split passes are the other activities turned into current activities.
    validateSplits(workflow, splits) match {
      case Right(_) =>
        val currents          = orderActivitiesAccordingToModel(workflow, other)
        val currentActivities = generateCurrentActivities(workflow, currentModelActivityDetailsById, currents)
        JumpToDetails(workflow, currentActivities, None)
      case Left(error) => JumpToDetails(workflow, List(), Some(error))
    }
  }

  private def orderActivitiesAccordingToModel(
      workflow: Workflow,
      activities: List[WorkflowActivity]
  ): List[WorkflowActivity] = activities.headOption.toList.flatMap { first =>
    // All activities are ordered against the model version of the first one; an empty list gives
    // an empty list.
    val model             = workflow.definition.version.findVersion(first.versionId).model
    // If two activities resolve to the same model activity, toMap keeps the last one; output order
    // then follows allActivities, e.g. activities at C and A with model order A, B, C give A, C.
    val activitiesByModel = activities.map(a => model.get(a.definitionId) -> a).toMap
    model.allActivities.flatMap(activitiesByModel.get).toList
  }

  private def generateCurrentActivities(
      workflow: Workflow,
      currentModelActivityDetailsById: Map[UUID, ActivityDetails],
      activities: List[WorkflowActivity]
  ): Iterable[CurrentActivity] = {
    def getFromOlderModelVersion(activity: WorkflowActivity): ActivityDetails =
      ActivityDetails(
        workflow.definition.version.getActivityInVersion(activity.versionId, activity.definitionId),
        existsInCurrentVersion = false
      )

    activities.map { activity =>
      // The getOrElse default is by-name, so the older version is only searched when the id is
      // missing from the current model.
      val details = currentModelActivityDetailsById
        .getOrElse(activity.definitionId, getFromOlderModelVersion(activity))
      val targets = determineTargets(workflow, activity)
      // Targets with no counterpart in the current model are dropped.
      CurrentActivity(details, targets.flatMap(target => currentModelActivityDetailsById.get(target.modelID)))
    }
  }

  private def splitsAndOther(
      workflow: Workflow
  ): (List[ParallelSplitVersionActivity], List[WorkflowActivity]) = {
    // A merge activity is represented by the parallel split it belongs to
    def findSplitInCaseOfMerge(activity: WorkflowActivity): Option[ParallelSplitVersionActivity] = {
      val model = workflow.definition.version.findVersion(activity.versionId).model
      model.allActivities.collectFirst {
        case psva: ParallelSplitVersionActivity if psva.merge.contains(activity.definitionId) => psva
      }
    }

    // A merge activity becomes Left with its split; any other activity stays Right unchanged.
    workflow.current
      .partitionMap(a =>
        findSplitInCaseOfMerge(a)
          .toLeft(a)
      )
  }

  private def validateSplits(
      workflow: Workflow,
      splits: List[VersionedModel.ParallelSplitVersionActivity]
  ): Either[String, Unit] = {
    def validateSplit(split: VersionedModel.ParallelSplitVersionActivity): Either[String, Unit] = {
      val currentModelSplit = workflow.definition.version.current.model
        .find(split.modelID)
        .collectFirst { case psva: ParallelSplitVersionActivity => psva }
      if (currentModelSplit.isEmpty) {
        Left(translatableTexts.adhocJumpToParallelSplitRemoved.translate(context))
      } else {
        val splitBranchIds        = split.paths.map(_.modelId)
        val currentSplitBranchIds = currentModelSplit.toList.flatMap(_.paths).map(_.modelId)
        // diff works like a multiset difference, e.g. old branches [a, b] and current [b, c] give
        // removed [a] and added [c]; removal is reported first.
        val removedIds            = splitBranchIds.diff(currentSplitBranchIds)
        val addedIds              = currentSplitBranchIds.diff(splitBranchIds)
        if (removedIds.nonEmpty) {
          Left(translatableTexts.adhocJumpToParallelSplitBranchRemoved.translate(context))
        } else if (addedIds.nonEmpty) {
          Left(translatableTexts.adhocJumpToParallelSplitBranchAdded.translate(context))
        } else Right(())
      }
    }

    // After the first Left, the remaining splits are not validated and that error is returned.
    splits.foldLeft[Either[String, Unit]](Right(())) { case (acc, split) =>
      acc.flatMap(_ => validateSplit(split))
    }
  }

  private def determineTargets(
      workflow: Workflow,
      activity: WorkflowActivity
  ): Iterable[ModelVersionActivity] = {
    val currentModelActivity = determineClosestActivityInCurrentModel(workflow, activity)
    currentModelActivity.toList
      .flatMap { a =>
        // The activity itself is removed so it is never offered as a target of its own jump.
        determineAllTargetsForActivity(workflow.definition.version.current.model, a)
          .filterNot(_.modelID == activity.definitionId)
      }
  }

  private def determineClosestActivityInCurrentModel(
      workflow: Workflow,
      activity: WorkflowActivity
  ): Option[ModelVersionActivity] = {
    def findInCurrentModel(activityId: UUID): Option[ModelVersionActivity] =
      workflow.definition.version.current.model.find(activityId)

    // Matches an activity that still exists in the current model
    object ActivityTypeInLatestModel {
      def unapply(activity: WorkflowActivity): Option[ModelVersionActivity] =
        findInCurrentModel(activity.definitionId)
    }

    def findCurrentFirstActivityOfSameBranch(
        activity: WorkflowActivity,
        next: WorkflowActivity,
        currentPsva: ParallelSplitVersionActivity
    ): Option[ModelVersionActivity] = {
      // Takes the split as it was in the activity's version, finds the branch that led to next,
      // matches that branch by modelId in the current split, and returns the branch's first
      // activity.
      workflow.definition.version
        .findActivityInVersion(activity.versionId, activity.definitionId)
        .collect { case psva: ParallelSplitVersionActivity => psva }
        .flatMap(_.paths.find(_.next == next.definitionId))
        .flatMap(originalBranch => currentPsva.paths.find(_.modelId == originalBranch.modelId))
        .flatMap(currentBranch => findInCurrentModel(currentBranch.next))
    }

    // Matches a (split, next) pair where the split still exists, yielding the first activity of the same branch
    object NearestInBranch {
      def unapply(pair: (WorkflowActivity, WorkflowActivity)): Option[ModelVersionActivity] = {
        val (activity, next) = pair
        findInCurrentModel(activity.definitionId).flatMap {
          case psva: ParallelSplitVersionActivity => findCurrentFirstActivityOfSameBranch(activity, next, psva)
          case _                                  => None
        }
      }
    }

    // Works as a queue of (candidate, successor) pairs: a candidate with no current-model
    // counterpart has its own predecessors appended at the tail, so nearer predecessors are tried
    // before farther ones. The starting activity is never a candidate itself.
    def findPrevious(activities: List[(WorkflowActivity, WorkflowActivity)]): Option[ModelVersionActivity] =
      activities match {
        case Nil                                    => None
        // The split case comes first so the jump lands at the start of the same branch rather than
        // at the split; if that branch is gone, the next case matches and returns the split
        // itself.
        case NearestInBranch(a) :: _                => Some(a)
        case (ActivityTypeInLatestModel(a), _) :: _ => Some(a)
        case (head, _) :: tail =>
          findPrevious(tail ::: workflow.previous(head).map(previous => (previous, head)))
      }

    findPrevious(workflow.previous(activity).map(previous => (previous, activity)))
  }

  private def determineAllTargetsForActivity(
      model: WorkflowModelVersion,
      activity: ModelVersionActivity
  ): Iterable[ModelVersionActivity] = {
    val startingActivity = findFirstApplicableTarget(model, activity)
    determineAllActivitiesInScope(model, startingActivity)
  }

  private def findFirstApplicableTarget(
      model: WorkflowModelVersion,
      activity: ModelVersionActivity
  ): ModelVersionActivity = {
    // Walks back through defined predecessors until a parallel split's branch starts at the
    // activity. Only the first predecessor's result is used, and an activity without predecessors
    // is its own start. E.g. for P -> B1 -> B2, B2 recurses to B1, whose predecessor P has a path
    // to B1, giving B1.
    model
      .definedPrevious(activity)
      .map {
        case psva: ParallelSplitVersionActivity if psva.paths.exists(_.next == activity.modelID) =>
          activity
        case a => findFirstApplicableTarget(model, a)
      }
      .headOption
      .getOrElse(activity)
  }

  private def determineAllActivitiesInScope(
      model: WorkflowModelVersion,
      activity: ModelVersionActivity
  ): Iterable[ModelVersionActivity] = {
    // stopAt holds the merges that end outcome branches, so collecting a branch halts there
    // instead of running on past the merge.
    def collect(a: ModelVersionActivity, stopAt: List[ModelVersionActivity] = Nil): List[ModelVersionActivity] =
      if (stopAt.contains(a)) List.empty
      else
        a match {
          case psv: ParallelSplitVersionActivity =>
            // A parallel split adds itself, then continues with what follows its merge; its branch
            // activities and the merge itself are skipped.
            psv :: psv.merge
              .map(model.get)
              .toList
              .flatMap(model.next)
              .flatMap(a => collect(a, stopAt))
          case nv: NormalVersionActivity => nv :: collect(model.get(nv.next), stopAt)
          case osv: OutcomeBasedVersionActivity =>
            val mergeActivity = osv.merge.map(model.get).toList
            // E.g. outcome activity O with paths to X and Y merging at M gives O, X's chain, Y's
            // chain, then M and what follows M; since both branches stop at M, M appears once.
            osv :: osv.paths
              .map(_.next)
              .map(model.get)
              .flatMap(a => collect(a, mergeActivity ::: stopAt)) ::: mergeActivity
              .flatMap(a => collect(a, stopAt))
          // Any other kind of activity ends the chain with itself.
          case a => List(a)
        }
    collect(activity)
  }
}
