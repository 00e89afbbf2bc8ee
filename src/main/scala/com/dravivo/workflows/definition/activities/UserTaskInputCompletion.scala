/*
 * Builds the runtime completion setting from the model. A single-input model needs nothing more,
 * while a multi-input model pairs its target input with one of four criteria kinds.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.model.workflows

trait UserTaskInputCompletion {
  def typeName: String
}

object UserTaskInputCompletion {
  def apply(completion: workflows.ModelUserTaskCompletion): UserTaskInputCompletion = {
    completion match {
      case _: workflows.ModelSingleInputCompletion =>
        SingleInputCompletion()
      case m: workflows.ModelMultiInputCompletion =>
        // This match has no default case, so an unknown criteria subtype throws a MatchError.
        val completionCriteria: InputCompletionCriteria = m.completionCriteria match {
          case c: workflows.ModelConsensusCompletionCriteria =>
            ConsensusInputCompletionCriteria(c.fallbackOutcome.value)
          case c: workflows.ModelMajorityCompletionCriteria =>
            // Any completion type other than ABSOLUTE counts as relative here, and the same rule
            // holds for thresholds.
            MajorityInputCompletionCriteria(c.completionType == workflows.ModelCompletionType.ABSOLUTE, c.fallbackOutcome.value)
          case c: workflows.ModelThresholdCompletionCriteria =>
            ThresholdInputCompletionCriteria(c.completionType == workflows.ModelCompletionType.ABSOLUTE, c.threshold, c.fallbackOutcome.value)
          case c: workflows.ModelVetoCompletionCriteria =>
            VetoInputCompletionCriteria(c.vetoOutcome.value)
        }
        MultiInputCompletion(TargetUserInput(m.targetUserInput), completionCriteria)
    }
  }
}
