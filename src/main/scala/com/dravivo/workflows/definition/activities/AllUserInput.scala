/*
 * Requires input from every targeted user, so required equals targeted amount.
 */
package com.dravivo.workflows.definition.activities

case object AllUserInput extends TargetUserInput {
  override def determineRequiredAmount(targetedAmount: Int): Int = targetedAmount
}
