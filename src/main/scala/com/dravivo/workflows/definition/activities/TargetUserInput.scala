/*
 * Turns a targeted user count into the number of inputs required, with one variant built from each
 * kind of model input.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.model.workflows

trait TargetUserInput {
  def determineRequiredAmount(targetedAmount: Int): Int
}

object TargetUserInput {

  /**
   * The match has no default case, so any other model subtype throws a MatchError.
   */
  def apply(targetUserInput: workflows.ModelTargetUserInput): TargetUserInput = targetUserInput match {
    case _: workflows.ModelAllUserInput => AllUserInput
    case m: workflows.ModelAbsoluteAmountUserInput => AbsoluteAmountUserInput(m.amount)
    case m: workflows.ModelPercentageAmountUserInput => PercentageAmountUserInput(m.percentage)
  }
}
