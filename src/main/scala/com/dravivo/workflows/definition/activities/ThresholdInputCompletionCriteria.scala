/*
 * Completion criteria that pick the first outcome to reach a fixed count or a percentage
 * threshold, and otherwise fall back.
 */
package com.dravivo.workflows.definition.activities

final case class ThresholdInputCompletionCriteria(absolute: Boolean, threshold: Int, fallbackOutcome: String) extends InputCompletionCriteria {
  override def determineOutcome(requiredAmount: Int, votes: Seq[String]): Option[String] = {
    // For example, an absolute threshold of 3 with 5 required and votes a,b,b,a gives None, since
    // a could still reach 3.
    val minimumAmount = if (absolute) {
      threshold
    } else {
      PercentageAmountUserInput(threshold).determineRequiredAmount(requiredAmount)
    }
    evaluateAtLeast(minimumAmount, requiredAmount, votes, Some(fallbackOutcome))
  }
}
