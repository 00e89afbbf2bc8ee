/*
 * Any one vote equal to the veto outcome decides at once; otherwise evaluateAtLeast decides with
 * no fallback.
 */
package com.dravivo.workflows.definition.activities

final case class VetoInputCompletionCriteria(vetoOutcome: String) extends InputCompletionCriteria {
  override def determineOutcome(requiredAmount: Int, votes: Seq[String]): Option[String] = {
    // Checked before any count, so a single veto vote wins regardless of requiredAmount.
    if (votes.contains(vetoOutcome)) {
      Some(vetoOutcome)
    } else {
      evaluateAtLeast(requiredAmount, requiredAmount, votes, None)
    }
  }
}
