/*
 * Tests the vote rules of multi-input user tasks: how many votes a target asks for, and when each
 * criterion settles an outcome from the votes cast so far. Each determineOutcome call gets the
 * required vote count and the votes in the order they were cast. It returns None while the result
 * is open, the winning outcome once it is settled, or the criterion's fallback. The last test
 * checks which UserTaskCompletionType each completion setup maps to.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.tasks.UserTaskCompletionType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompletionCriteriaTest {

  @Test
  def requiredVotesFollowTheTargetUserInput(): Unit = {
    assertEquals(5, AllUserInput.determineRequiredAmount(5))
    assertEquals(2, AbsoluteAmountUserInput(2).determineRequiredAmount(5))
    // 50 percent of 5 users is 2.5, and the expected 3 shows that the fraction is not dropped.
    assertEquals(3, PercentageAmountUserInput(50).determineRequiredAmount(5))
  }

  @Test
  def consensusNeedsEveryRequiredVoteAndFallsBackOnASplit(): Unit = {
    val consensus = ConsensusInputCompletionCriteria("Fallback")
    assertEquals(None, consensus.determineOutcome(3, Seq()))
    // Two of the three required votes agree, yet there is still no outcome, because consensus
    // waits for every required vote.
    assertEquals(None, consensus.determineOutcome(3, Seq("Approve", "Approve")))
    assertEquals(Some("Approve"), consensus.determineOutcome(3, Seq("Approve", "Approve", "Approve")))
    // Only two of three votes are in, but a split can no longer become unanimous, so the fallback
    // is returned at once.
    assertEquals(Some("Fallback"), consensus.determineOutcome(3, Seq("Approve", "Reject")))
  }

  @Test
  def majorityDecidesOnceTheLeaderCannotBeOvertaken(): Unit = {
    val absolute = MajorityInputCompletionCriteria(absolute = true, "Fallback")
    // With 5 required votes an absolute majority needs 3, so two Approve votes leave it open.
    assertEquals(None, absolute.determineOutcome(5, Seq("Approve", "Approve")))
    // Approve reaches 3 of 5 while one vote is still outstanding, which already settles it.
    assertEquals(Some("Approve"), absolute.determineOutcome(5, Seq("Approve", "Reject", "Approve", "Approve")))
    // All 4 votes are in and split 2 to 2, so no majority exists and the fallback is returned.
    assertEquals(Some("Fallback"), absolute.determineOutcome(4, Seq("Approve", "Reject", "Approve", "Reject")))

    val relative = MajorityInputCompletionCriteria(absolute = false, "Fallback")
    // Two votes are outstanding and Reject could still reach 3 against Approve's 2, so the leader
    // can be overtaken.
    assertEquals(None, relative.determineOutcome(5, Seq("Approve", "Approve", "Reject")))
    // One vote is outstanding, and Reject can reach at most 2 against Approve's 3, so Approve is
    // settled.
    assertEquals(Some("Approve"), relative.determineOutcome(5, Seq("Approve", "Approve", "Approve", "Reject")))
    assertEquals(Some("Fallback"), relative.determineOutcome(4, Seq("Approve", "Reject", "Approve", "Reject")))
  }

  @Test
  def vetoWinsAtOnceOtherwiseEveryRequiredVoteMustAgree(): Unit = {
    val veto = VetoInputCompletionCriteria("Reject")
    // A single Reject ends the vote even with one vote outstanding.
    assertEquals(Some("Reject"), veto.determineOutcome(3, Seq("Approve", "Reject")))
    // There is no veto yet, but Approve still needs all three votes.
    assertEquals(None, veto.determineOutcome(3, Seq("Approve", "Approve")))
    assertEquals(Some("Approve"), veto.determineOutcome(3, Seq("Approve", "Approve", "Approve")))
  }

  @Test
  def thresholdCountsVotesOrAPercentageOfTheRequiredVotes(): Unit = {
    val absolute = ThresholdInputCompletionCriteria(absolute = true, 2, "Fallback")
    // The absolute threshold is 2 votes, so one Approve is not enough.
    assertEquals(None, absolute.determineOutcome(4, Seq("Approve")))
    // Approve reaches 2 on the third vote, with one vote still outstanding.
    assertEquals(Some("Approve"), absolute.determineOutcome(4, Seq("Approve", "Reject", "Approve")))
    // All three votes are in, each outcome has one vote, none reached 2, so the fallback is
    // returned.
    assertEquals(Some("Fallback"), absolute.determineOutcome(3, Seq("Approve", "Reject", "Other")))

    // 50 percent of 4 required votes gives a threshold of 2.
    val percentage = ThresholdInputCompletionCriteria(absolute = false, 50, "Fallback")
    assertEquals(None, percentage.determineOutcome(4, Seq("Approve")))
    // Reject reaches 2 on the third vote and wins, although Approve was cast before Reject's
    // second vote.
    assertEquals(Some("Reject"), percentage.determineOutcome(4, Seq("Reject", "Approve", "Reject")))
  }

  @Test
  def eachCriterionGivesItsOwnCompletionType(): Unit = {
    // A plain single-input completion maps to Single, and each multi-input criterion maps to its
    // own type.
    assertEquals(UserTaskCompletionType.Single, UserTaskCompletionType.from(SingleInputCompletion()))
    assertEquals(UserTaskCompletionType.Consensus, UserTaskCompletionType.from(MultiInputCompletion(AllUserInput, ConsensusInputCompletionCriteria("F"))))
    assertEquals(UserTaskCompletionType.Veto, UserTaskCompletionType.from(MultiInputCompletion(AllUserInput, VetoInputCompletionCriteria("R"))))
    assertEquals(UserTaskCompletionType.Majority, UserTaskCompletionType.from(MultiInputCompletion(AllUserInput, MajorityInputCompletionCriteria(absolute = true, "F"))))
    assertEquals(UserTaskCompletionType.Threshold, UserTaskCompletionType.from(MultiInputCompletion(AllUserInput, ThresholdInputCompletionCriteria(absolute = true, 1, "F"))))
  }
}
