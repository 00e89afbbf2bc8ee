package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.definition.migration.VersionedModel._
import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.instance.{ Workflow, WorkflowActivity }

import scala.annotation.tailrec

/**
  * WorkflowAnalysis provides helpers that analyze a Workflow with multiple model versions.
  * Invariant:
  *
  *   The full model history is present and contains all activities that are being used
  */
case class WorkflowAnalysis(workflow: Workflow) {
  private val newModel                     = workflow.definition.version.current.model
  private def getModelOfActivity(activity: WorkflowActivity) =
    workflow.definition.version.findVersion(activity.versionId).model

  private lazy val currentActivities =
    workflow.current.map { a =>
      val model = getModelOfActivity(a)
      (a, model, model.get(a.definitionId))
    }

  /**
    * All currently active splits including the corresponding split in a new version, if any.
    * Invariant: all active splits are present in the history
    */
  lazy val currentlyActiveSplits: List[CurrentAndNewModelSplit] = {
    currentActivities
      .collect {
        // An active merge in the activity's own model version marks its split as still active;
        // that split is then looked up in the new model by modelID.
        case ModelSplitHelperFlexibleModel.SplitOfMerge(split) =>
          CurrentAndNewModelSplit(
            split,
            newModel.find(split.modelID).collect { case s: ParallelSplitVersionActivity => s }
          )
      }
  }

  /**
    * All currently active user tasks including the corresponding user task in a new version, if any.
    * Invariant: all active user tasks are present in the history
    */
  lazy val currentlyActiveUserTasks: List[CurrentAndNewModelUserTask] = {
    currentActivities
      .collect {
        // Only activities carrying a userTaskId count, so the get below cannot fail.
        case (a: WorkflowActivity, _, currentUserTask: OutcomeBasedVersionActivity) if a.userTaskId.isDefined =>
          CurrentAndNewModelUserTask(
            currentUserTask,
            newModel.find(currentUserTask.modelID).collect { case n: OutcomeBasedVersionActivity => n },
            a.userTaskId.get
          )
      }
  }

  /**
    * A list of all splits that should be active.
    * Invariant: all active splits are present in the history
    */
  lazy val splitsWhichShouldBeActive: List[ParallelSplitVersionActivity] = {
    // Different current activities can lie behind the same split, hence distinct.
    workflow.current
      .flatMap(findClosestAvailableActivityInNewVersion)
      .flatMap(findSplitsThatShouldBeActive)
      .distinct
  }

  /**
    * Determines which branches of a split are currently active given the currently active activity.
    * Invariant: the model of activity is present in the history
    */
  def determineCurrentActiveBranchesForActivity(activity: WorkflowActivity): List[ParallelBranch] = {
    val model = getModelOfActivity(activity)
    // This uses the activity's own model version, unlike determineBranchesWhichShouldBeActive,
    // which maps into the new model first.
    findBranchesThatShouldBeActive(model)(model.get(activity.definitionId))
  }

  /**
    * Determines which branches of a split should currently be active, given the current active activity.
    * Invariant: the model of activity is present in the history
    */
  def determineBranchesWhichShouldBeActive(activity: WorkflowActivity): List[ParallelBranch] = {
    findClosestAvailableActivityInNewVersion(activity)
      .flatMap(findBranchesThatShouldBeActive(newModel))
      .distinct
  }

  /**
    * Finds the closest available activity starting from a current workflow activity.
    * As models can change significantly in different versions, the "closest" activity is defined as following:
    * - If an activity exists in the new model with the same ID, it is returned.
    * - Otherwise, the algorithm returns the "previous" activities. This means that:
    *   - If we encounter a regular activity, the algorithm determines the "previous" activities of that activity and repeats.
    *   - If we encounter a merge, the algorithm continues at the corresponding split.
    *   - If we encounter a split, the end activities of the branch we came from that exist in the new model are returned.
    *     If there are none, the algorithm continues at the split.
    */
  private def findClosestAvailableActivityInNewVersion(activity: WorkflowActivity): List[ModelVersionActivity] = {
    val currentModel = getModelOfActivity(activity)
    // The merge extractor is bound to the activity's own model version, not the new model, because
    // the walk runs through the old version.
    val splitOfMerge = ModelSplitHelperFixedModel(currentModel).SplitOfMerge

    // Follows the model forward to the first reachable end activity
    def last(a: ModelVersionActivity): Option[ModelVersionActivity] = a match {
      case e: EndStateVersionActivity => Some(e)
      case _                          => currentModel.next(a).flatMap(last).headOption
    }

    def go(a: ModelVersionActivity): List[ModelVersionActivity] = {
      // The search stops at the first activity whose modelID exists in the new model. Several
      // predecessors can yield repeated results, so callers apply distinct.
      newModel.find(a.modelID).map(List(_)).getOrElse {
        currentModel.previous(a).flatMap {
          case s: ParallelSplitVersionActivity =>
            // An empty list of surviving branch end activities becomes None here, so the search
            // falls back to continuing before the split.
            Option(currentModel.collectEndActivitiesInSplitBranch(a).flatMap(l => newModel.find(l.modelID)))
              .filter(_.nonEmpty)
              .getOrElse(go(s))
          // The split case comes first, so an activity is only treated as a merge if it is not a
          // split; a merge skips its whole parallel section.
          case splitOfMerge(split) => go(split)
          case c                   => go(c)
        }
      }
    }

    go(currentModel.get(activity.definitionId))
  }

  /**
    * Finds all split activities that should be active, given a target activity in a model.
    * The algorithm searches activities in the "previous" direction and determines all split activities in the path.
    * If a merge is encountered, the search continues before the corresponding split, which is not included.
    */
  private def findSplitsThatShouldBeActive(activity: ModelVersionActivity): List[ParallelSplitVersionActivity] = {
    val splitOfMerge = ModelSplitHelperFixedModel(newModel).SplitOfMerge
    @tailrec
    def go(as: List[ModelVersionActivity], splits: List[ParallelSplitVersionActivity]): List[ParallelSplitVersionActivity] = {
      as match {
        // The split is recorded and the search continues before it. New predecessors go to the
        // front of the worklist, so the search is depth-first and stays tail recursive.
        case (s: ParallelSplitVersionActivity) :: rest => go(newModel.definedPrevious(s).toList ::: rest, s :: splits)
        // A merge means its split is already closed, so the search resumes before that split
        // without recording it.
        case splitOfMerge(s) :: rest                   => go(newModel.definedPrevious(s).toList ::: rest, splits)
        case c :: rest                                 => go(newModel.definedPrevious(c).toList ::: rest, splits)
        case Nil                                       => splits
      }
    }

    activity match {
      // A target that is itself a split is not reported; only splits before it count.
      case a: ParallelSplitVersionActivity => go(newModel.definedPrevious(a).toList, List()).distinct
      case a                               => go(List(a), List()).distinct
    }
  }

  /**
    * Finds all split branches that should be active, given a target activity in a model.
    * The algorithm searches activities in the "previous" direction and determines all split branch activities in the path.
    * If a merge is encountered, the search continues before the corresponding split.
    */
  private def findBranchesThatShouldBeActive(model: WorkflowModelVersion)(
    activity: ModelVersionActivity
  ): List[ParallelBranch] = {
    val splitOfMerge = ModelSplitHelperFixedModel(model).SplitOfMerge

    def previous(a: ModelVersionActivity) =
      model.definedPrevious(a).flatMap {
        // For a split predecessor, the branch leading into a is added as well, so the branch on
        // the path gets recorded.
        case split: ParallelSplitVersionActivity => split :: split.branches.find(_.next == a.modelID).toList
        case a                                   => List(a)
      }.toList

    @tailrec
    def go(as: List[AnyRef], branches: List[ParallelBranch]): List[ParallelBranch] = {
      as match {
        // A branch is only collected. Its split, queued beside it, continues the walk.
        case (s: ParallelBranch) :: rest        => go(rest, s :: branches)
        // Branches inside a finished parallel section are skipped by jumping to the split's
        // predecessors.
        case splitOfMerge(s) :: rest            => go(previous(s) ::: rest, branches)
        case (a: ModelVersionActivity) :: rest  => go(previous(a) ::: rest, branches)
        case Nil                                => branches
      }
    }

    go(List(activity), List()).distinct
  }
}

case class ModelSplitHelperFixedModel(private val model: WorkflowModelVersion) {
  object SplitOfMerge {
    def unapply(a: ModelVersionActivity) = model.findSplitIfIsMerge(a)
  }
}

object ModelSplitHelperFlexibleModel {
  object SplitOfMerge {
    def unapply(tuple: (WorkflowActivity, WorkflowModelVersion, ModelVersionActivity)) = {
      val (_, model, activity) = tuple
      model.findSplitIfIsMerge(activity)
    }
  }
}

case class CurrentAndNewModelSplit(
  activity: ParallelSplitVersionActivity,
  activityInNewVersion: Option[ParallelSplitVersionActivity]
)
case class CurrentAndNewModelUserTask(
  activity: OutcomeBasedVersionActivity,
  activityInNewVersion: Option[OutcomeBasedVersionActivity],
  userTaskId: EntityId
)
