package com.dravivo.workflows.definition.activities

final case class MajorityInputCompletionCriteria(absolute: Boolean, fallbackOutcome: String) extends InputCompletionCriteria {

  override def determineOutcome(requiredAmount: Int, votes: Seq[String]): Option[String] = {
    if (absolute) {
      // With absolute majority the minimum amount is more than half of the target amount
      val minimumAmount = requiredAmount / 2 + 1
      evaluateAtLeast(minimumAmount, requiredAmount, votes, Some(fallbackOutcome))
    } else {
      val amountsByOutcome = votes.groupMapReduce(identity)(_ => 1)(_ + _)
      val remainingAmount = math.max(requiredAmount - votes.size, 0)
      amountsByOutcome.maxByOption(_._2) match {
        case None =>
          // None yet
          None
        case Some((mostVotedOutcome, highestAmount)) =>
          // Every outcome tied at the top count ends up in winnerAmounts, so a size above one
          // means a draw.
          val (winnerAmounts, otherAmounts) = amountsByOutcome.values.partition(_ == highestAmount)
          val multipleWinners = winnerAmounts.size > 1
          // For example, with requiredAmount 5 and votes A,A,B there are 2 votes left. A leads
          // with 2, but B could still reach 3, so there is no decision yet.
          if (remainingAmount == 0 && multipleWinners) {
            // If everyone voted and there's a draw: return fallback
            Some(fallbackOutcome)
          } else if (!multipleWinners && remainingAmount < highestAmount && otherAmounts.forall(_ + remainingAmount < highestAmount)) {
            // If the relative winner can no longer be overtaken by the others: return winner's decision
            Some(mostVotedOutcome)
          } else {
            // In all other cases, we don't have a decision (yet)
            None
          }
      }
    }
  }
}
