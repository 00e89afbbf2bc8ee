/*
 * Decides whether a running workflow instance conflicts with the latest version of its definition,
 * and returns an AnalysisResult that lists each conflict found. If the instance's definition
 * cannot be resolved, analyze reports that at once. Otherwise it builds one ExecutionPathVisitor
 * and one WorkflowAnalysis and shares them across a series of checks. Each check returns a
 * Boolean, which the `when` extension turns into an optional conflict. User-task checks read the
 * stored task and its selected outcomes through the repositories, and most checks also write their
 * details to the logger at trace level.
 */
package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.definition.WorkflowDescription
import com.dravivo.workflows.definition.activities.{MultiInputCompletion, SingleInputCompletion}
import com.dravivo.workflows.definition.migration.VersionedModel._
import com.dravivo.workflows.engine.versioning.VersionConflicts.{VersioningConflict, _}
import com.dravivo.workflows.external.{ExecutionContext, Logger}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}
import com.dravivo.workflows.tasks.UserTaskCompletionType
import com.dravivo.workflows.tasks.domainmodel.WorkflowUserTaskOutcomeEntity
import com.dravivo.workflows.internal.Repositories

import java.util.UUID
import scala.annotation.tailrec

class WorkflowConflictAnalyzer(logger: Logger, repositories: Repositories) {

  /**
   * Arguments are the task's activity in the running version, its activity in the new version, the
   * outcomes already recorded for the task, and the number of users the task targets.
   */
  private type DetermineConflict = (OutcomeBasedVersionActivity, OutcomeBasedVersionActivity, List[WorkflowUserTaskOutcomeEntity], Int) => Option[VersioningConflict]

  /**
   * A Left description means the instance's definition could not be resolved, so only the reduced
   * check runs.
   */
  def analyze(context: ExecutionContext, workflow: Workflow): AnalysisResult = {
    workflow.eitherDescriptionOrDefinition match {
      case Left(description) => verifyConflictsWhenDefinitionNotFound(workflow, description)
      case Right(_)          => verifyConflictWhenDefinitionAvailable(context, workflow)
    }
  }

  /**
   * Always reports conflicts, because WorkflowDefinitionNotFound is always present; a missing
   * context object can be added to it.
   */
  private def verifyConflictsWhenDefinitionNotFound(workflow: Workflow, description: WorkflowDescription): AnalysisResult = {
    val conflicts = List(
      Some(WorkflowDefinitionNotFound(description)),
      ContextObjectNotFound.when(contextObjectNotFound(workflow))
    ).flatten
    AnalysisResult(hasConflicts = true, conflicts)
  }

  /**
   * The checks below call each other in a set order. The moved-activity check runs first because
   * its result gates the new-activity check.
   */
  private def verifyConflictWhenDefinitionAvailable(context: ExecutionContext, workflow: Workflow): AnalysisResult = {
    val executionPathVisitor: ExecutionPathVisitor = new ExecutionPathVisitor(workflow, context)
    val workflowAnalysis = new WorkflowAnalysis(workflow)
    val activitiesMovedToReexecutablePosition = executedActivitiesMovedToNotYetExecutedPosition(workflow, executionPathVisitor)
    // The && short-circuits, so when executed activities were moved, the new-activity check
    // neither runs nor logs. A moved activity is therefore reported only once.
    val newActivitiesIntroduced = !activitiesMovedToReexecutablePosition && activitiesIntroducedInExecutedPath(workflowAnalysis, executionPathVisitor)
    // distinct collapses identical conflicts, for example the same user-task conflict returned for
    // several active tasks.
    val conflicts = (List(
      CurrentActivityRemoved.when(currentActivitiesNoLongerExist(workflow)),
      ParallelBranchRemoved.when(parallelBranchNoLongerExist(workflowAnalysis)),
      ParallelBranchesIntroduced.when(hasNewParallelBranches(workflowAnalysis)),
      CurrentActivityMovedOutOfBranch.when(currentActivityMovedOutOfBranch(workflowAnalysis)),
      SelectedOutcomeReplaced.when(outcomeReplacedInExecutedPath(workflow, executionPathVisitor)),
      ActivitiesIntroducedInExecutedPath.when(newActivitiesIntroduced),
      ParallelSplitIntroducedInExecutedPath.when(activeSplitsIntroducedInExecutedPath(workflowAnalysis)),
      ExecutedActivitiesMovedToReexecutablePosition.when(activitiesMovedToReexecutablePosition),
      ContextEntityReplaced.when(contextEntityReplaced(workflow)),
      ContextObjectNotFound.when(contextObjectNotFound(workflow))
    ).flatten ++
      currentUserTaskConflicts(context, workflowAnalysis)(outcomesConflicts(workflow)) ++
      currentUserTaskConflicts(context, workflowAnalysis)(criteriaConflicts(workflow))).distinct
    AnalysisResult(conflicts.nonEmpty, conflicts)
  }

  /**
   * Returns true when any current activity resolves only to a Left, meaning it has no definition
   * in the latest model.
   */
  private def currentActivitiesNoLongerExist(workflow: Workflow) =
    workflow.current.exists(_.eitherIdOrDefinition.isLeft)

  /**
   * Returns false when there is no context object, because forall on None is true; that case is
   * reported by contextObjectNotFound instead. Otherwise it flags an object whose entityTypeIds
   * lack the latest model's contextEntityId.
   */
  private def contextEntityReplaced(workflow: Workflow): Boolean = {
    !workflow.maybeContextObject.forall { entity =>
      entity.entityTypeIds.contains(workflow.definition.version.current.model.contextEntityId)
    }
  }

  private def contextObjectNotFound(workflow: Workflow) =
    workflow.maybeContextObject.isEmpty

  /**
   * A task adds nothing when the repository has no such task, when the task is absent from the new
   * version, or when no outcomes have been recorded yet. The view keeps the lookups lazy until
   * toList, and each Option result from determineConflict is flattened into the list.
   */
  private def currentUserTaskConflicts(context: ExecutionContext, workflowAnalysis: WorkflowAnalysis)(determineConflict: DetermineConflict): List[VersioningConflict] =
    workflowAnalysis.currentlyActiveUserTasks.view.map { activityInfo =>
      (activityInfo, repositories.userTaskRepository.getTask(context, activityInfo.userTaskId))
    }.flatMap {
      case (activityInfo, Some(userTask)) => (activityInfo.activityInNewVersion, activityInfo.activity) match {
        case (Some(newUserTaskVersion), oldUserTaskVersion) =>
          val outcomes = WorkflowUserTaskOutcomeEntity.findByUserTask(repositories.workflowStorageRepository, context, userTask)
          if (outcomes.nonEmpty) {
            determineConflict(oldUserTaskVersion, newUserTaskVersion, outcomes, userTask.targetedUsers.size)
          } else {
            Nil
          }
        case _                                              =>
          Nil
      }
      case _                      => Nil
    }.toList

  /**
   * A missing completion setting counts as single-input on both sides, so multi-to-single is the
   * only change that is always a conflict. A change between two different multi-input settings is
   * a conflict only if the new criteria already reach an outcome from the recorded answers.
   * Single-to-multi and unchanged settings give None.
   */
  private def criteriaConflicts(workflow: Workflow): DetermineConflict = {
    case (oldVersion, newVersion, outcomes, targetedAmount) =>
      val oldCompletion = oldVersion.taskCompletion.getOrElse(SingleInputCompletion())
      val newCompletion = newVersion.taskCompletion.getOrElse(SingleInputCompletion())

      (oldCompletion, newCompletion) match {
        case (_: MultiInputCompletion, _: SingleInputCompletion) =>
          logConflict(workflow, newVersion, "replaced the multi-user completion criteria with single-user completion criteria")
          Some(CurrentUserTaskOutcomeChanged)
        case (oldMultiCompletion: MultiInputCompletion, newMultiCompletion: MultiInputCompletion) if oldMultiCompletion != newMultiCompletion =>
          val newInput = newMultiCompletion.targetUserInput
          val newCriteria = newMultiCompletion.completionCriteria
          // The required amount is derived from the number of targeted users, so it reflects the
          // task as assigned, not the model alone.
          val requiredAmount = newInput.determineRequiredAmount(targetedAmount)
          for {
            // None from determineOutcome means the new criteria would not yet decide, so the
            // for-comprehension yields no conflict.
            outcome <- newCriteria.determineOutcome(requiredAmount, outcomes.map(_.getOutcome))
          } yield {
            logConflict(workflow, newVersion, s"replaced the ${UserTaskCompletionType.from(oldMultiCompletion)} decision method by ${UserTaskCompletionType.from(newMultiCompletion)} decision method, resulting in an outcome: '$outcome'")
            CurrentUserTaskOutcomeChanged
          }
        case _ => None
      }
  }

  /**
   * Adding any outcome name is a conflict even if nobody chose it, but a deletion counts only when
   * a deleted name was actually selected. Example: old {Approve, Reject}, new {Approve}, selected
   * [Approve] gives nothing; the same change with selected [Reject] is a conflict.
   */
  private def outcomesConflicts(workflow: Workflow): DetermineConflict = {
    case (oldVersion, newVersion, outcomes, _) =>
      val addedOutcomes = newVersion.outcomeNames.diff(oldVersion.outcomeNames)
      val deletedOutcomes = oldVersion.outcomeNames.diff(newVersion.outcomeNames)

      val hasOutcomeAdditionConflict = addedOutcomes.nonEmpty
      val hasOutcomeDeletionConflict = deletedOutcomes.intersect(outcomes.map(_.getOutcome).toSet).nonEmpty
      if (hasOutcomeAdditionConflict) logConflict(workflow, newVersion, "added outcome(s)")
      if (hasOutcomeDeletionConflict) logConflict(workflow, newVersion, "removed  outcome(s)")

      CurrentUserTaskOutcomesChanged.when(hasOutcomeAdditionConflict || hasOutcomeDeletionConflict)
  }

  private def logConflict(workflow: Workflow, task: OutcomeBasedVersionActivity, message: String): Unit = {
    logger.trace(s"The ${workflow.describe} $message for the user task with id ${task.modelID} that has at least one selected outcome.")
  }

  /**
   * The local result types keep whole-split removals apart from partial branch removals, so each
   * kind can be logged on its own line; both kinds make the method return true.
   */
  private def parallelBranchNoLongerExist(workflowAnalysis: WorkflowAnalysis) = {

    sealed trait AnalysisResult

    case class SplitRemoved(activityInfo: CurrentAndNewModelSplit) extends AnalysisResult
    case class BranchRemoved(activityInfo: CurrentAndNewModelSplit, removedBranches: List[ParallelBranch]) extends AnalysisResult

    val results: List[AnalysisResult] = workflowAnalysis.currentlyActiveSplits.flatMap { activityInfo =>
      activityInfo.activityInNewVersion match {
        case None                    =>
          Some(SplitRemoved(activityInfo))
        case Some(splitInNewVersion) =>
          val removedBranches = activityInfo.activity.branches.filterNot { branch =>
            // Branches are matched by modelId, so a branch that stays in the new split under the
            // same modelId is not counted as removed.
            splitInNewVersion.branches.exists(_.modelId == branch.modelId)
          }
          Option.when(removedBranches.nonEmpty)(BranchRemoved(activityInfo, removedBranches))
      }
    }
    if (results.nonEmpty) {
      val removedSplits = results.collect { case SplitRemoved(activityInfo) => activityInfo }
      val removedBranches = results.collect { case BranchRemoved(activityInfo, branches) => activityInfo -> branches }
      if (removedSplits.nonEmpty) {
        val names = removedSplits.map(s => s"'${s.activity.caption}'").mkString(", ")
        logger.trace(s"The ${workflowAnalysis.workflow.describe} removed active parallel splits $names.")
      }
      if (removedBranches.nonEmpty) {
        val names = removedBranches.map(s => s"'${s._1.activity.caption}' (${s._2.length} branches)").mkString(", ")
        logger.trace(s"The ${workflowAnalysis.workflow.describe} removed branches from active parallel splits $names.")
      }
      true
    } else {
      false
    }
  }

  /**
   * Splits that no longer exist in the new version are skipped here, because
   * parallelBranchNoLongerExist reports them. A branch is new when its modelId is not found among
   * the current split's branches.
   */
  private def hasNewParallelBranches(workflowAnalysis: WorkflowAnalysis) = {
    val results = workflowAnalysis.currentlyActiveSplits.flatMap { activityInfo =>
      activityInfo.activityInNewVersion.map { splitInNewVersion =>
        activityInfo -> splitInNewVersion
      }
    } flatMap { case (activityInfo, splitInNewVersion) =>
      val splitInCurrentVersion = activityInfo.activity
      val addedBranches = splitInNewVersion.branches.filterNot { branch =>
        splitInCurrentVersion.branches.exists(_.modelId == branch.modelId)
      }
      Option.when(addedBranches.nonEmpty)(activityInfo -> addedBranches)
    }
    if (results.nonEmpty) {
      val names = results.map(s => s"'${s._1.activity.caption}' (${s._2.length} branches)").mkString(", ")
      logger.trace(s"The ${workflowAnalysis.workflow.describe} added branches to active parallel splits $names.")
      true
    } else {
      false
    }
  }

  /**
   * Branch sets are computed for every current activity, and then those without a definition in
   * the latest model are dropped, since currentActivitiesNoLongerExist covers them.
   */
  private def currentActivityMovedOutOfBranch(workflowAnalysis: WorkflowAnalysis) = {
    val results = workflowAnalysis.workflow.current.map { c =>
      (c, workflowAnalysis.determineCurrentActiveBranchesForActivity(c), workflowAnalysis.determineBranchesWhichShouldBeActive(c))
    } filterNot { t =>
      t._1.eitherIdOrDefinition.isLeft
    } filterNot { case (_, currentBranches, expectedBranches) =>
      // An activity is kept only if some branch it is in now is missing from the expected
      // branches. An activity in no branch passes, because forall on an empty list is true.
      currentBranches.forall { branch =>
        expectedBranches.exists(_.modelId == branch.modelId)
      }
    }

    if (results.nonEmpty) {
      val names = results.map(_._1).mkString(", ")
      logger.trace(s"The ${workflowAnalysis.workflow.describe} moved the activities $names out of their current branch.")
      true
    } else {
      false
    }
  }

  /**
   * Reports splits that the new model says should be active but that are not active now; matching
   * is by modelID.
   */
  private def activeSplitsIntroducedInExecutedPath(workflowAnalysis: WorkflowAnalysis) = {
    val currentActiveSplits = workflowAnalysis.currentlyActiveSplits
    val splitsWhichShouldBeActive = workflowAnalysis.splitsWhichShouldBeActive
    val results = splitsWhichShouldBeActive.filterNot(s => currentActiveSplits.exists(_.activity.modelID == s.modelID))

    if (results.nonEmpty) {
      val names = results.map(a => s"'${a.caption}'").mkString(", ")
      logger.trace(s"The ${workflowAnalysis.workflow.describe} introduced new parallel split activities in the already executed path, " +
        s"new parallel splits are: $names.")
      true
    } else {
      false
    }
  }

  /**
   * Walks the executed steps and flags any step whose selected outcome no longer exists, either in
   * the latest definition's outcomes or in the step's latest outcomes, matched by modelId.
   */
  private def outcomeReplacedInExecutedPath(workflow: Workflow, executionPathVisitor: ExecutionPathVisitor) = {
    def hasOutcome(outcomes: List[Outcome], current: Outcome) =
      outcomes.exists(_.modelId == current.modelId)

    // Steps from the previous version are checked only when the activity is not suspended and
    // latest outcomes exist. Steps from an earlier migration have no such guard.
    def canCheckForReplacement(latestOutcomes: List[Outcome], activity: WorkflowActivity) =
      !activity.state.isSuspended && latestOutcomes.nonEmpty

    def replacedOutcomeMessage(step: WorkflowStep): Option[String] = step match {
      case step: StepFromPreviousVersion =>
        (step.latestDefinition, step.currentDefinition, step.currentOutcome) match {
          case (Some(latest: OutcomeBasedVersionActivity), current: OutcomeBasedVersionActivity, Some(currentOutcome))
            if canCheckForReplacement(step.latestOutcomes, step.activity)
              && (!hasOutcome(latest.outcomes, currentOutcome)
              || !hasOutcome(step.latestOutcomes, currentOutcome)) =>
            Some(s"The ${workflow.describe} replaced the selected outcome '${currentOutcome.description}' " +
              s"in ${current.typeName} activity with name '${current.caption}'.")
          case _ => None
        }
      case step: StepFromEarlierMigration          =>
        (step.latestDefinition, step.currentDefinition, step.currentOutcome) match {
          case (Some(latest: OutcomeBasedVersionActivity), current: OutcomeBasedVersionActivity, Some(currentOutcome))
            if !hasOutcome(latest.outcomes, currentOutcome)
              || !hasOutcome(step.latestOutcomes, currentOutcome) =>
            Some(s"The ${workflow.describe} replaced the selected outcome '${currentOutcome.description}' " +
              s"in ${current.typeName} activity with name '${current.caption}'.")
          case _ => None
        }
      case _ => None
    }

    // The Boolean returned by matches becomes the method's result. The message is built twice,
    // once in the guard and once for logging.
    executionPathVisitor.matches {
      case step if replacedOutcomeMessage(step).isDefined =>
        logger.trace(replacedOutcomeMessage(step).get)
    }
  }

  private def activitiesIntroducedInExecutedPath(workflowAnalysis: WorkflowAnalysis, executionPathVisitor: ExecutionPathVisitor) = {
    val workflow = workflowAnalysis.workflow
    // New splits that should be active are excluded here because
    // activeSplitsIntroducedInExecutedPath reports them; without this a new split would also count
    // as a new activity.
    val newSplitIds = workflowAnalysis.splitsWhichShouldBeActive.map(_.modelID).toSet

    val newActivities = executionPathVisitor.steps.collect {
      case step: StepInNewVersionOnly if !newSplitIds(step.latestDefinition.modelID) => step.latestDefinition
    }

    if (newActivities.nonEmpty) {
      val names = newActivities.map(a => s"${a.typeName} '${a.caption}'").mkString(", ")
      logger.trace(s"The ${workflow.describe} introduced new activities in the already executed path, " +
        s"new activities are: $names.")
      true
    } else {
      false
    }
  }

  /**
   * Builds the set of latest-model activities that lie ahead of the current position, then flags
   * any executed step whose latest definition falls in that set.
   */
  private def executedActivitiesMovedToNotYetExecutedPosition(workflow: Workflow, executionPathVisitor: ExecutionPathVisitor) = {
    val latestVersion = workflow.definition.version.current.model
    val current = workflow.current
    val currentModelIds = current.map(_.definitionId)
    val currentsInLatestModel = findClosestCurrentsInLatestModel(workflow)
    val futureActivitiesInLatestModel = projectPaths(latestVersion, currentsInLatestModel)
    // Activities on a legitimate loop back are removed from the future set, because a jump back
    // puts executed activities ahead on purpose. Model-based loops are traced through recorded
    // predecessors until a current definition is reached.
    val pastActivitiesForModelBasedJumpBack = current.flatMap(workflow.previous).flatMap(a => collectTakenStepsForJumpBackActivityBased(workflow, currentModelIds, List(a)))
    // An ad-hoc jump is a migration activity whose recorded predecessors differ from its model
    // predecessors. Its loop is traced through the latest model, starting from the nearest
    // predecessor that still exists there.
    val pastActivitiesForAdhocJumpBack = current.filter(_.isMigrationActivity).filter(isAdhocJumpTo(workflow))
      .flatMap(workflow.previous).flatMap(findClosestActivityInLatestModel(workflow))
      .flatMap(aId => collectTakenStepsForJumpBackModelBased(latestVersion, currentModelIds, List(latestVersion.get(aId))))
    // The result is a Set and is used directly as the predicate for the match below.
    val isPartOfFuturePath = futureActivitiesInLatestModel -- currentsInLatestModel -- pastActivitiesForModelBasedJumpBack -- pastActivitiesForAdhocJumpBack

    executionPathVisitor.matches {
      case LatestDefinitionInExecutedPath(a) if isPartOfFuturePath(a) =>
        logger.trace(s"The ${workflow.describe} moved the ${a.typeName} activity with name '${a.caption}' " +
          s"to a not yet executed position for workflow with id ${workflow.id}.")
    }
  }

  /**
   * Walks forward depth-first. At a multi-outcome activity it follows each path up to the merge
   * activity, then continues once from the merge. toSet removes activities that were reached more
   * than once.
   */
  private def projectPaths(version: WorkflowModelVersion, activities: List[ModelVersionActivity]): Set[ModelVersionActivity] = {
    // filterNot drops every stop activity from the whole worklist, not only from its head.
    def run(activities: List[ModelVersionActivity], stopAt: Set[UUID]): List[ModelVersionActivity] = activities filterNot { a => stopAt(a.modelID) } match {
      case a :: as => a match {
        case a: MultiOutcomeVersionActivity => a :: run((a.paths.map(_.next) map version.get) ::: as, stopAt ++ a.merge.toList) ::: run(a.merge.toList.map(version.get), stopAt)
        case a: ModelVersionActivity        => a :: run(version.next(a) ::: as, stopAt)
      }
      case Nil     => Nil
    }

    run(activities, Set.empty).toSet
  }

  /**
   * Compares the definitions of recorded predecessor instances, each resolved in its own version,
   * with the model's predecessors in the activity's version. Any difference in members or count
   * means the activity was reached by a jump that is not in the model.
   */
  private def isAdhocJumpTo(workflow: Workflow)(activity: WorkflowActivity) = {
    val modelActivitiesFromPreviousActivities = workflow.previous(activity).map { a => workflow.definition.version.getActivityInVersion(a.versionId, a.definitionId) }
    val currentVersion = workflow.definition.version.findVersion(activity.versionId).model
    val modelActivitiesFromModel = currentVersion.previous(currentVersion.get(activity.definitionId))
    !modelActivitiesFromPreviousActivities.hasSameElementsInAnyOrder(modelActivitiesFromModel)
  }

  /**
   * Walks backwards through recorded predecessors and puts each visited activity's latest-model
   * definition at the front of the trail. Example: start [X], X not current, previous(X) = [C], C
   * current: the trail becomes [X'] and the walk returns [X'] when C is the only item left. If the
   * list runs out first, the result is Nil.
   */
  @tailrec
  private def collectTakenStepsForJumpBackActivityBased(workflow: Workflow,
                                                        currentModelIds: List[UUID],
                                                        activities: List[WorkflowActivity],
                                                        trail: List[ModelVersionActivity] = Nil): List[ModelVersionActivity] = {
    activities match {
      case Nil                                                        => Nil
      case head :: Nil if currentModelIds.contains(head.definitionId) => trail
      // When other items remain, a current activity is dropped and the walk goes on with the rest.
      case head :: tail if currentModelIds.contains(head.definitionId) =>
        collectTakenStepsForJumpBackActivityBased(workflow, currentModelIds, tail, trail)
      case head :: tail                                               =>
        collectTakenStepsForJumpBackActivityBased(workflow, currentModelIds, tail ::: workflow.previous(head),
          workflow.definition.version.current.model.find(head.definitionId).toList ::: trail)
    }
  }

  /**
   * Same walk as the activity-based version, but over the model graph's predecessors instead of
   * recorded instances.
   */
  @tailrec
  private def collectTakenStepsForJumpBackModelBased(model: WorkflowModelVersion,
                                                     currentModelIds: List[UUID],
                                                     activities: List[ModelVersionActivity],
                                                     trail: List[ModelVersionActivity] = Nil): List[ModelVersionActivity] = {
    activities match {
      case Nil                                         => Nil
      case head :: Nil if currentModelIds.contains(head.modelID) => trail
      case head :: tail if currentModelIds.contains(head.modelID) =>
        collectTakenStepsForJumpBackModelBased(model, currentModelIds, tail, trail)
      case head :: tail                                => collectTakenStepsForJumpBackModelBased(model, currentModelIds, tail ::: model.previous(head), model.find(head.modelID).toList ::: trail)
    }
  }

  /**
   * Recurses through predecessors until it reaches instances whose definition resolves in the
   * latest model. distinct removes ids reached by more than one route, and the result is empty
   * when no such ancestor exists.
   */
  private def findClosestActivityInLatestModel(workflow: Workflow)(activity: WorkflowActivity): List[UUID] = {
    if (activity.eitherIdOrDefinition.isRight) List(activity.definitionId)
    else workflow.previous(activity).flatMap(findClosestActivityInLatestModel(workflow)).distinct
  }

  private def findClosestCurrentsInLatestModel(workflow: Workflow): List[ModelVersionActivity] = {
    val latestVersion = workflow.definition.version.current.model
    // Ids that the latest model cannot find are dropped by flatMap over find.
    workflow.current.flatMap(findClosestActivityInLatestModel(workflow)).flatMap(latestVersion.find).distinct
  }

  implicit class VersioningConflictOps(conflict: VersioningConflict) {
    /**
     * Option.when evaluates the by-name predicate immediately, so each check runs as soon as the
     * conflict list is built.
     */
    def when(predicate: => Boolean): Option[VersioningConflict] =
      Option.when(predicate)(conflict)
  }

  implicit class SeqOps[A](seq: Seq[A]) {
    /**
     * Equal length plus one-way containment: duplicates are not counted exactly, so [a, a, b] and
     * [a, b, b] compare as equal.
     */
    def hasSameElementsInAnyOrder(that: Seq[A]): Boolean = {
      seq.lengthCompare(that) == 0 && seq.forall(that.contains)
    }
  }
}
