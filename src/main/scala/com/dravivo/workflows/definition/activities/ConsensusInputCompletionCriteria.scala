package com.dravivo.workflows.definition.activities

final case class ConsensusInputCompletionCriteria(fallbackOutcome: String) extends InputCompletionCriteria {
  override def determineOutcome(requiredAmount: Int, votes: Seq[String]): Option[String] = {
    val votesByOutcome                       = votes groupBy identity
    // More than one distinct outcome means consensus can no longer be reached
    val unreachable: Boolean                 = votesByOutcome.size > 1

    // An empty vote list groups to zero outcomes, so it counts as reachable.
    if (unreachable) {
      Some(fallbackOutcome)
    } else {
      // Reached only when all votes agree or there are none yet.
      evaluateAtLeast(requiredAmount, requiredAmount, votes, Some(fallbackOutcome))
    }
  }
}
