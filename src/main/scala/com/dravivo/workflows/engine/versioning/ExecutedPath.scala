package com.dravivo.workflows.engine.versioning

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.migration.VersionedModel._
import com.dravivo.workflows.engine.versioning.ExecutedPath._
import com.dravivo.workflows.external.ExecutionContext
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

import scala.collection.immutable.ListSet

class ExecutedPath(context: ExecutionContext) {

  private type TrailByOutcome = Map[Outcome, Trail[ModelVersionActivity]]
  private type OutcomeBasedActivitiesWithTrailByOutcome =
    Map[OutcomeBasedVersionActivity, TrailByOutcome]

  /**
    * First determined what activities would need to run for a migration (backwards until a newer activity is encountered)
    * After that, the executed paths of the new and previous version are collected separately.
    */
  def determineExecutedPath(
    workflow: Workflow
  ): (Trail[WorkflowActivity], Trail[ModelVersionActivity]) = {
    val (migrationActivities, executedActivitiesSinceLastMigration) =
      determineExecutedPathTillMigrationActivities(workflow)
    val executedActivitiesTillLastMigration =
      determinePathsForMigrationActivities(workflow, migrationActivities)

    (executedActivitiesSinceLastMigration, executedActivitiesTillLastMigration)
  }

  private def determineExecutedPathTillMigrationActivities(
    workflow: Workflow
  ): (List[WorkflowActivity], Trail[WorkflowActivity]) = {
    val versions = workflow.definition.version

    def asStep(activity: WorkflowActivity) = {
      // Each activity is resolved against its own version's model, not the latest one.
      val activityModel = versions.findVersion(activity.versionId).model
      val outcome = activity.outcome
        .map(_.id)
        .flatMap(
          outcomeId =>
            activityModel.find(activity.definitionId).flatMap {
              case activity: OutcomeBasedVersionActivity =>
                // The outcome is matched by modelId. If none matches, or the definition is not
                // outcome-based, the step gets no outcomes.
                activity.outcomes.find(_.modelId == outcomeId)
              case _ => None
            }
        )
      ModelActivityStep(activity, outcome.toList, activityModel)
    }

    def loop(
      activities: List[WorkflowActivity],
      collected: ListSet[ModelActivityStep[WorkflowActivity]] = ListSet.empty,
      migrationSet: ListSet[WorkflowActivity] = ListSet.empty
    ): (List[WorkflowActivity], Trail[WorkflowActivity]) = {

      activities match {
        case Nil =>
          (migrationSet.toList, collected.toList.reverse)
        // A migration activity marks a version boundary. Replaced predecessors go to the migration
        // set and are not walked here. Predecessors of a different version are dropped, so only
        // the current version's activities reach the trail.
        case a :: tail if a.isMigrationActivity =>
          val (forMigration, potentiallyProcess) = workflow
            .previous(a)
            .partition(_.state.isReplaced)
          // Only predecessors with the same versionId as the migration activity keep the walk
          // going.
          val toProcess = potentiallyProcess.filter(_.versionId == a.versionId)
          loop(
            tail ::: toProcess,
            collected + asStep(a),
            migrationSet ++ forMigration
          )
        // The start activity is collected but its predecessors are not followed, so the walk ends
        // here.
        case a :: tail if isStart(a) =>
          loop(tail, collected + asStep(a), migrationSet)
        case a :: tail =>
          loop(
            tail ::: workflow.previous(a),
            collected + asStep(a),
            migrationSet
          )
      }
    }

    def isStart(activity: WorkflowActivity) = {
      versions.findVersion(activity.versionId).model.start.modelID == activity.definitionId
    }

    loop(workflow.current)
  }

  /**
    * Given a set of activities that are 'new' in the latest version of a workflow, determine the paths for those activities
    * in the previous version
    */
  private def determinePathsForMigrationActivities(
    workflow: Workflow,
    activities: List[WorkflowActivity]
  ): Trail[ModelVersionActivity] = {
    // With no migration activities, nothing is looked up and the previous-version trail is empty.
    if (activities.isEmpty) {
      Nil
    } else {
      val previousVersions =
        workflow.current.map(_.versionId).map(workflow.definition.version.findVersion).distinct
      // Only the first distinct version among the current activities is used. An empty
      // workflow.current throws.
      val previousVersion = previousVersions.headOption
        .map(_.model)
        .getOrElse(
          throw new DravivoRuntimeException(
            s"Expected at least one version for activities ${workflow.current.mkString(", ")}."
          )
        )
      determinePathsInSpecificVersion(
        previousVersion,
        workflow,
        activities.map(
          a => ModelActivityStep(a, Nil, workflow.definition.version.findVersion(a.versionId).model)
        )
      )
    }
  }

  private def collectPathsUpToActivityWithId(
    model: WorkflowModelVersion,
    id: UUID
  ): Trail[ModelVersionActivity] = {
    type ModelActivity = ModelActivityStep[ModelVersionActivity]
    type Acc = Trail[ModelVersionActivity]
    type Visited = ListSet[ModelActivity]

    def walkBack(activities: List[ModelActivity], trail: Visited): Acc = {
      activities match {
        case Nil => trail.toList
        // A step already visited is skipped, so cycles in the model end the walk. Equality
        // includes outcomes, so the same activity with other outcomes is still walked.
        case head :: tail if trail.contains(head) =>
          walkBack(tail, trail)
        case head :: tail =>
          walkBack(
            tail ::: model
              .previous(head.activity)
              .map {
                case activity: OutcomeBasedVersionActivity =>
                  ModelActivityStep(
                    activity,
                    activity.outcomes.filter(_.next == head.activity.modelID),
                    model
                  )
                case activity => ModelActivityStep(activity, Nil, model)
              },
            trail.incl(head)
          )
      }
    }

    // An id not found in the model yields an empty trail.
    walkBack(model.find(id).toList.map(ModelActivityStep(_, Nil, model)), ListSet.empty)
  }

  /**
    * Collect the paths to all the current activities, using only the activities defined in the given version until encountering an activity that's already
    * completed in the given workflow instance.
    * Note: Canceled means still running on a different path (e.g. across a split or boundary event)!
    */
  private[versioning] def determinePathsInSpecificVersion(
    model: WorkflowModelVersion,
    workflow: Workflow,
    activities: Trail[_]
  ): Trail[ModelVersionActivity] = {

    // Map outcome-based activity to selected outcomes, to determine which paths must be filtered out
    val selectedOutcomesByOutcomeBasedActivityId: Map[UUID, List[Outcome]] =
      activities
        .collect {
          // When several steps share an activity, their outcomes are concatenated under that
          // activity.
          case OutcomeBasedModelActivityStep(activity, outcomes) => activity -> outcomes
        }
        .groupBy(_._1)
        .view
        .mapValues(_.flatMap { case (_, outcomes) => outcomes })
        .toMap

    // Determined the paths per activity, by walking backwards, and splitting on outcome-based activities to determine specific paths
    // Then filter out the paths not taken (unless they lead to a join). This is needed to determined the merge outcomes for those.
    activities
      // Remove activities that are still running on some path, but have been passed by in a parallel/separate path
      .filterNot {
        case ModelActivityStep(workflowActivity: WorkflowActivity, _, stepModel) =>
          isRunnableSplitMerge(
            workflow,
            stepModel,
            stepModel.find(workflowActivity.definitionId).get,
            workflowActivity
          )
        case _ => false
      }
      .flatMap {
        // Collect the full trail for an activity, branching backwards on outcome-based activity, offering the possibility to filer later
        case ModelActivityStep(a: WorkflowActivity, _, _)     => collectPathsUpToActivityWithId(model, a.definitionId)
        case ModelActivityStep(a: ModelVersionActivity, _, _) => collectPathsUpToActivityWithId(model, a.modelID)
        // Steps whose activity is neither a workflow nor a model activity are rejected.
        case _                                                => throw new IllegalArgumentException("Impossible!")
      }
      .mergeSameActivities() // after collecting merge all same activities (e.g. end event)
      .applyOnList(
        filterStepsByCurrentOutcomes(selectedOutcomesByOutcomeBasedActivityId, _)
      ) // filter out the paths that have not been followed (based on current outcomes)
      .mergeSameActivities() // required to merge steps with only outcomes after filtering (e.g. start to merge path)
  }

  /**
   * A replaced successor is followed down its own successors. The activity counts as runnable if
   * any non-replaced successor in the chain is runnable.
   */
  private def isReplacementRunnable(workflow: Workflow, activity: WorkflowActivity): Boolean = {
    workflow.activityMap.values
      .filter(_.previousActivityIds.contains(activity.id))
      .exists(activity => {
        if (activity.state.isReplaced) {
          isReplacementRunnable(workflow, activity)
        } else {
          activity.state.isRunnable
        }
      })
  }

  private def isRunnableSplitMerge(
    workflow: Workflow,
    model: WorkflowModelVersion,
    definition: ModelVersionActivity,
    activity: WorkflowActivity
  ): Boolean = {
    // Ignore the activity if it has been replaced, however if its replaced by
    // something in the current version keep the activity to prevent a mismatch
    // between the definition and the tree where e.g. parallel split is replaced with exclusive split
    if (activity.state.isReplaced && model.isSplitMerge(definition)) {
      isReplacementRunnable(workflow, activity)
    } else {
      activity.state.isRunnable && model.isSplitMerge(definition)
    }
  }

  /**
    * Group all the steps of all the paths by grouping for each outcome based activity the outcomes with their trail
    * So for example if we have the following steps:
    * - start-event
    * - ob-1
    * - a
    * - ob-2
    * - b
    * - ob-3
    */
  private def groupOutcomesWithTrailsByOutcomeBasedActivity(activities: Trail[ModelVersionActivity])
    : (Trail[ModelVersionActivity], OutcomeBasedActivitiesWithTrailByOutcome) = {

    // Matches a step with it's activity id to use later on (e.g. ob-2 -> step)
    val stepsById: Map[UUID, ModelActivityStep[ModelVersionActivity]] =
      activities.map(step => step.activity.modelID -> step).toMap

    // All the OutcomeBasedActivities in the given steps (e.g. ob-1, ob-2, ob-3)
    val outcomeBasedActivities: List[OutcomeBasedVersionActivity] =
      activities.collect {
        case ModelActivityStep(outcomeBasedActivity: OutcomeBasedVersionActivity, _, _) => outcomeBasedActivity
      }

    def getTrailForOutcome(next: UUID): Trail[ModelVersionActivity] = {
      // A next id not among the collected steps ends the trail.
      stepsById.get(next).map(inner).getOrElse(Nil)
    }

    def inner(step: ModelActivityStep[ModelVersionActivity]): Trail[ModelVersionActivity] = {
      step.activity match {
        // An outcome trail stops at an end event or the next outcome-based activity. Nested
        // branches are expanded separately by defineTrail.
        case _: EndStateVersionActivity => List(step)
        case _: OutcomeBasedVersionActivity => List(step)
        case activity: NormalVersionActivity => step :: getTrailForOutcome(activity.next)
        case activity: ParallelSplitVersionActivity =>
          // A parallel split keeps every path plus the trail after its merge, if there is one.
          step :: activity.paths.flatMap(path => getTrailForOutcome(path.next)) ::: activity.merge.toList
            .flatMap(getTrailForOutcome)
      }
    }

    def createOutcomeMap(
      oba: OutcomeBasedVersionActivity
    ): Map[Outcome, Trail[ModelVersionActivity]] = {
      oba.outcomes.map(outcome => outcome -> getTrailForOutcome(outcome.next)).toMap
    }

    //e.g. ob-2 -> Map(true -> <a, ob-2, b, >)
    val trailsByOutcomeBasedActivity
      : Map[OutcomeBasedVersionActivity, Map[Outcome, Trail[ModelVersionActivity]]] =
      outcomeBasedActivities.map(oba => oba -> createOutcomeMap(oba)).toMap

    // Steps reachable through any outcome are removed from the base list. They come back only
    // through a selected outcome in defineTrail.
    val stepsInOutcomes = trailsByOutcomeBasedActivity.values.flatMap(_.values).flatten.toSet
    (activities.filterNot(stepsInOutcomes), trailsByOutcomeBasedActivity)
  }

  /**
    * After determining a set of paths it can be needed to leave out the paths that have
    * not been followed. This function accumulates the activities to be kept for a trail.
    */
  private def filterStepsByCurrentOutcomes(
    selectedOutcomesByOutcomeBasedActivityId: Map[UUID, List[Outcome]],
    stepsInLatestVersion: Trail[ModelVersionActivity]
  ): Trail[ModelVersionActivity] = {

    def getTrailForSelectedOutcome(selectedOutcomes: Option[List[Outcome]])(
      outcomeMap: Map[Outcome, Trail[ModelVersionActivity]]
    ): Trail[ModelVersionActivity] = {
      // With no selection, or when any selected outcome is missing from the map, sequence gives
      // None and the trails of all outcomes are kept.
      selectedOutcomes
        .filter(_.nonEmpty)
        .flatMap(_.map(outcome => outcomeMap.find(_._1.modelId == outcome.modelId).map(_._2)).sequence())
        .getOrElse(outcomeMap.values)
        .flatten
        .toList
        .distinct
    }

    val (stepsBeforeOutcomeBasedActivity, outcomeBasedActivitiesWithTrail) =
      groupOutcomesWithTrailsByOutcomeBasedActivity(stepsInLatestVersion)

    def defineTrail(
      activities: Trail[ModelVersionActivity],
      trail: Trail[ModelVersionActivity]
    ): Trail[ModelVersionActivity] = {
      activities match {
        case Nil => trail
        case step :: tail =>
          val fullTrail = step match {
            case ModelActivityStep(activity: OutcomeBasedVersionActivity, _, _) =>
              val selectedOutcomes =
                selectedOutcomesByOutcomeBasedActivityId.get(activity.modelID)
              val trailForOutcome = getTrailForSelectedOutcome(selectedOutcomes)(
                outcomeBasedActivitiesWithTrail(activity)
              )
              // The chosen outcome trail is prepended, so the outcome-based activities it ends on
              // are expanded before the remaining steps.
              trailForOutcome ::: tail
            case _ => tail
          }
          // Steps are prepended, so the result is in reverse processing order.
          defineTrail(fullTrail, step :: trail)
      }
    }

    defineTrail(stepsBeforeOutcomeBasedActivity, Nil)
  }

  private implicit class TrailOps[A](list: Trail[A]) {

    /**
     * groupBy does not keep order, so the merged list's order is unspecified.
     */
    def mergeSameActivities(): Trail[A] = {
      list
        .groupBy(_.activity)
        .collect { case (_, step :: rest) => rest.foldLeft(step)(_.merge(_)) }
        .toList
    }

    def applyOnList[B](fn: Trail[A] => List[B]): List[B] = fn(list)
  }

  private object OutcomeBasedModelActivityStep {

    def unapply(step: ModelActivityStep[_]): Option[(UUID, List[Outcome])] = {
      step match {
        case ModelActivityStep(activity: OutcomeBasedVersionActivity, outcomes, _) =>
          Some(activity.modelID -> outcomes)
        case ModelActivityStep(activity: WorkflowActivity, outcomes, model) =>
          model
            .find(activity.definitionId)
            .collect {
              case activity: OutcomeBasedVersionActivity =>
                activity.modelID -> outcomes
            }
        case _ => None
      }
    }
  }

  // Turns a list of options into an option of a list, empty if any element is empty
  implicit private class ListOfOptions[A](optList: List[Option[A]]) {

    /**
     * Any None makes the result None; an empty list gives Some(Nil). For example, List(Some(1),
     * Some(2)) gives Some(List(1, 2)), and List(Some(1), None) gives None.
     */
    def sequence(): Option[List[A]] = {
      optList.foldRight(Option(List.empty[A])) { (opt, accOptList) =>
        for {
          list <- accOptList
          item <- opt
        } yield item :: list
      }
    }
  }

}

object ExecutedPath {

  type Trail[A] = List[ModelActivityStep[A]]

  case class ModelActivityStep[+A](
    activity: A,
    outcomes: List[Outcome] = Nil,
    model: WorkflowModelVersion
  ) {

    /**
     * This step's activity and model are kept, and outcomes are unioned without duplicates. For
     * example, [x, y] merged with [y, z] gives [x, y, z].
     */
    def merge[B >: A](other: ModelActivityStep[B]): ModelActivityStep[A] = {
      copy(outcomes = (outcomes ::: other.outcomes).distinct)
    }
  }

}
