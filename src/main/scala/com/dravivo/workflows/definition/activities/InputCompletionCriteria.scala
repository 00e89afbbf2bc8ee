package com.dravivo.workflows.definition.activities

trait InputCompletionCriteria {
  def determineOutcome(requiredAmount: Int, votes: Seq[String]): Option[String]

  /**
   * Returns the first outcome in vote order to reach minimumAmount. The fallback is returned only
   * when no voted outcome can still reach it.
   */
  protected def evaluateAtLeast(minimumAmount: Int,
                                maximumAmount: Int,
                                votes: Seq[String],
                                fallback: Option[String]): Option[String] = {
    votes match {
      // If there are no votes there's no point:
      case votes if votes.isEmpty => None
      case votes =>
        // These are the votes still expected. For example, a maximum of 5 with 3 votes leaves 2,
        // and the result never drops below 0.
        val remainingAmount = math.max(maximumAmount - votes.size, 0)

        def firstWinner(remainingVotes: Seq[String], current: Map[String, Int]): Option[String] = {
          remainingVotes match {
            case Nil =>
              // If the outcome is not decided but we also know that none will ever reach the minimum we can safely declare the fallbackOutcome
              if (current.values.forall(_ + remainingAmount < minimumAmount)) {
                fallback
              } else {
                // Still no clear winner
                None
              }
            case vote +: remainingVotes =>
              val voteCount = current.getOrElse(vote, 0) + 1
              // The check runs per vote, so an earlier vote reaching the minimum wins over later
              // ones.
              if (voteCount >= minimumAmount) {
                // We have a winner!
                Some(vote)
              } else {
                // Continue with the remaining votes
                firstWinner(remainingVotes, current + (vote -> voteCount))
              }
          }
        }

        firstWinner(votes, Map.empty)
    }
  }
}
