package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.definition.migration.VersionedModel._
import com.dravivo.workflows.instance.WorkflowActivity

/**
  * Used to identify cases in our execution process
  */
sealed trait WorkflowStep
// Previous version was executed
case class StepFromPreviousVersion(
    latestDefinition: Option[ModelVersionActivity],
    latestOutcomes: List[Outcome],
    currentModel: WorkflowModelVersion,
    currentDefinition: ModelVersionActivity,
    activity: WorkflowActivity,
    currentOutcome: Option[Outcome]
) extends WorkflowStep
// Definition was migrated, gather outcomes from migrated state
case class StepFromEarlierMigration(
    latestDefinition: Option[ModelVersionActivity],
    latestOutcomes: List[Outcome],
    currentModel: WorkflowModelVersion,
    currentDefinition: ModelVersionActivity,
    currentOutcome: Option[Outcome]
) extends WorkflowStep
// No execution in previous models, so purely base on data in this model
case class StepInNewVersionOnly(
    latestDefinition: ModelVersionActivity
) extends WorkflowStep

// Ways we pair up steps so we can perform common operations
object LatestDefinitionInExecutedPath {
  /**
   * StepInNewVersionOnly yields None here even though it carries a latestDefinition; only
   * previously executed or migrated steps match.
   */
  def unapply(step: WorkflowStep): Option[ModelVersionActivity] =
    step match {
      case StepFromPreviousVersion(l, _, _, _, _, _) => l
      case StepFromEarlierMigration(l, _, _, _, _)   => l
      case _                                         => None
    }
}

object LatestAndCurrentDefinition {
  /**
   * Fails to match when the latest definition is None.
   */
  def unapply(step: WorkflowStep): Option[(ModelVersionActivity, ModelVersionActivity)] =
    step match {
      case StepFromPreviousVersion(l, _, _, c, _, _) => l.map((_, c))
      case StepFromEarlierMigration(l, _, _, c, _)   => l.map((_, c))
      case _                                         => None
    }
}

private object CurrentModelAndDefinition {
  def unapply(step: WorkflowStep): Option[(WorkflowModelVersion, ModelVersionActivity)] =
    step match {
      case StepFromPreviousVersion(_, _, m, d, _, _) => Some(m, d)
      case StepFromEarlierMigration(_, _, m, d, _)   => Some(m, d)
      case _                                         => None
    }
}

/**
 * Always matches and hands back the same step twice, so two extractors can be applied to one step
 * in a single pattern, e.g. case LatestAndCurrentDefinition(l, c) && CurrentModelAndDefinition(m,
 * d).
 */
private object && {
  def unapply(step: WorkflowStep): Option[(WorkflowStep, WorkflowStep)] =
    Some(step, step)
}
