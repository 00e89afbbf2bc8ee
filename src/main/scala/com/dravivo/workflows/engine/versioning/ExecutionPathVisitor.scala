/*
 * Builds the steps used to compare a running workflow instance with the latest version of its
 * definition. ExecutedPath gives the executed activities, split into those since and those up to
 * the last migration. The whole executed path is then traced through the latest model to get
 * outcomes for each model activity. Each executed step is paired with its latest counterpart, and
 * latest activities that never ran are appended as new-only steps. The list is built once, at
 * construction, and is queried through matches.
 */
package com.dravivo.workflows.engine.versioning

import java.util.UUID

import com.dravivo.workflows.definition.migration.VersionedModel
import com.dravivo.workflows.external.ExecutionContext
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

class ExecutionPathVisitor(workflow: Workflow, context: ExecutionContext) {

  /**
    * All steps executed by the workflow instance, each related to its activity in the latest version of the workflow definition.
    * Also includes the steps of the latest definition that have not been executed yet.
    */
  val steps: Iterable[WorkflowStep] = {
    val executedPath = new ExecutedPath(context)
    val (executedActivitiesSinceLastMigration, executedActivitiesTillLastMigration) = executedPath.determineExecutedPath(workflow)

    // Both executed lists are traced through the latest model together and keyed by model activity
    // id, so that each executed step can find its counterpart; if an id repeats, the later entry
    // replaces the earlier one in toMap.
    val stepsFromLatestDefinitionById: Map[UUID, ExecutedPath.ModelActivityStep[VersionedModel.ModelVersionActivity]] = executedPath
      .determinePathsInSpecificVersion(workflow.definition.version.current.model, workflow,
        executedActivitiesTillLastMigration ::: executedActivitiesSinceLastMigration)
      .map(a => a.activity.modelID -> a).toMap

    // Steps since the migration are looked up by their definitionId, and older steps by modelID.
    val executedStepsSinceLastMigration = executedActivitiesSinceLastMigration.map(step =>
      createStepFromPreviousVersion(step, stepsFromLatestDefinitionById.get(step.activity.definitionId)))

    val executedStepsInOlderVersion = executedActivitiesTillLastMigration.map(step =>
      createStepFromEarlierMigration(step, stepsFromLatestDefinitionById.get(step.activity.modelID)))

    val stepsFromWorkflow = executedStepsInOlderVersion ::: executedStepsSinceLastMigration

    // Add all steps from the latest definition that have not already been added
    val idsOfStepsFromWorkflow = stepsFromWorkflow.map { case CurrentModelAndDefinition(_, d) => d.modelID }
    // Map subtraction ignores ids that are not present, so only the latest activities not already
    // covered remain, in the map's iteration order.
    val newStepsInLatestDefinition = (stepsFromLatestDefinitionById -- idsOfStepsFromWorkflow).values
      .map(step => StepInNewVersionOnly(step.activity)).toList

    stepsFromWorkflow ::: newStepsInLatestDefinition
  }

  private def createStepFromPreviousVersion(step: ExecutedPath.ModelActivityStep[WorkflowActivity], stepFromLatestVersion: Option[ExecutedPath.ModelActivityStep[VersionedModel.ModelVersionActivity]]) = {
    val versions = workflow.definition.version
    val latestVersionModel = versions.current.model

    // The step's definition must exist in the model of the version it ran under, or Option.get
    // throws; latestDefinition stays None when the latest model lacks it.
    val currentModel = versions.findVersion(step.activity.versionId).model
    StepFromPreviousVersion(
      latestDefinition = latestVersionModel.find(step.activity.definitionId),
      latestOutcomes = stepFromLatestVersion.map(_.outcomes).getOrElse(Nil),
      currentModel = currentModel,
      currentDefinition = currentModel.find(step.activity.definitionId).get,
      activity = step.activity,
      currentOutcome = step.outcomes.headOption)
  }

  private def createStepFromEarlierMigration(step: ExecutedPath.ModelActivityStep[VersionedModel.ModelVersionActivity], stepFromLatestVersion: Option[ExecutedPath.ModelActivityStep[VersionedModel.ModelVersionActivity]]) = {
    val latestVersionModel = workflow.definition.version.current.model
    StepFromEarlierMigration(
      latestDefinition = latestVersionModel.find(step.activity.modelID),
      latestOutcomes = stepFromLatestVersion.map(_.outcomes).getOrElse(Nil),
      step.model,
      step.activity,
      step.outcomes.headOption)
  }

  /**
   * lift applies fn, so its side effects run on each step tried until one matches; this returns
   * false when there are no steps.
   */
  def matches(fn: PartialFunction[WorkflowStep, Unit]): Boolean = steps.exists { step =>
    fn.lift(step).isDefined
  }

}
