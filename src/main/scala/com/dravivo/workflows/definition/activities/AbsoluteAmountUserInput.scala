/*
 * Requires a fixed input amount, ignoring however many users are targeted.
 */
package com.dravivo.workflows.definition.activities

final case class AbsoluteAmountUserInput(amount: Int) extends TargetUserInput {
  override def determineRequiredAmount(targetedAmount: Int): Int = amount
}
