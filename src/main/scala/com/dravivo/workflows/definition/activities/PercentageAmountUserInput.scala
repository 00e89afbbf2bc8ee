package com.dravivo.workflows.definition.activities

/**
 * Example: 3 targeted users at 50% gives (150 + 99) / 100 = 2.
 */
final case class PercentageAmountUserInput(percentage: Int) extends TargetUserInput {
  // Percentage of the targeted amount, rounded up
  override def determineRequiredAmount(targetedAmount: Int): Int = (targetedAmount * percentage + 99) / 100
}
