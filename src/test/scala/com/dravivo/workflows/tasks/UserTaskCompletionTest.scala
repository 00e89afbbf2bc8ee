/*
 * Turns each case into a workflow Vote<i> whose Vote task has Approve, Reject and Hold outcomes
 * and the case's completion rule, then lets three users vote in turn and records the task's
 * outcome after each vote. All cases share one fixture and users, and each test compares the
 * recorded sequences with the expected ones.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The completion rules over votes (job 34) as the engine applies them when Ann, Bob and Cid vote
 * in turn through SetWorkflowTaskOutcome. Each case gives the task's outcome after each vote, "-"
 * while undecided.
 */
class UserTaskCompletionTest {
  /**
   * All users must vote by default; Reject and Hold serve as the outcomes the criteria fall back
   * on.
   */
  private val (all, reject, hold) = (ModelAllUserInput(), outcome("Reject"), outcome("Hold"))

  /**
   * Users vote in the order created, and a case with fewer votes than users stops early; a null
   * Outcome is shown as "-".
   */
  private def decisions(cases: (ModelUserTaskCompletion, Seq[String])*): Seq[Seq[String]] = {
    val app = new WorkflowFixture(cases.indices.map(i =>
      workflow(s"Vote$i", userTask("Vote", outcome("Approve"), reject, hold)(completion = cases(i)._1))()))
    val users = Seq("Ann", "Bob", "Cid").map(app.user)
    // All instances start before one run of the queues, which opens each task.
    val instances = cases.indices.map(i => app.callWorkflow(s"Vote$i", app.order()))
    app.runQueues()
    cases.zip(instances).map { case ((_, votes), instance) =>
      val Seq(task) = app.tasks(instance)
      users.zip(votes).map { case (user, vote) =>
        app.setOutcome(task, vote, user)
        Option(app.value[String](task, "Outcome")).getOrElse("-")
      }
    }
  }

  @Test
  def consensusAndVetoCountEveryKindOfRequiredVotes(): Unit = {
    val (consensus, veto) = (ModelConsensusCompletionCriteria(reject), ModelVetoCompletionCriteria(reject))
    // Traces: consensus of all with Approve then Hold gives Reject at once; an absolute amount of
    // 4 with three users decides on the first vote; 50 percent of three needs two votes; a veto
    // case with Approve, Hold, Approve stays undecided.
    assertEquals(Seq(Seq("-", "-", "Approve"), Seq("-", "Reject"), Seq("-", "Hold"), Seq("Reject"), Seq("-", "Approve"),
      Seq("-", "-", "Approve"), Seq("-", "Reject"), Seq("-", "-", "-"), Seq("-", "Hold"), Seq("-", "Approve")),
      decisions(
        ModelMultiInputCompletion(all, consensus) -> Seq("Approve", "Approve", "Approve"),
        ModelMultiInputCompletion(all, consensus) -> Seq("Approve", "Hold"),
        ModelMultiInputCompletion(ModelAbsoluteAmountUserInput(2), consensus) -> Seq("Hold", "Hold"),
        ModelMultiInputCompletion(ModelAbsoluteAmountUserInput(4), consensus) -> Seq("Approve"),
        ModelMultiInputCompletion(ModelPercentageAmountUserInput(50), consensus) -> Seq("Approve", "Approve"),
        ModelMultiInputCompletion(all, veto) -> Seq("Approve", "Approve", "Approve"),
        ModelMultiInputCompletion(all, veto) -> Seq("Approve", "Reject"),
        ModelMultiInputCompletion(all, veto) -> Seq("Approve", "Hold", "Approve"),
        ModelMultiInputCompletion(ModelAbsoluteAmountUserInput(2), veto) -> Seq("Hold", "Hold"),
        ModelMultiInputCompletion(ModelPercentageAmountUserInput(50), veto) -> Seq("Approve", "Approve")))
  }

  @Test
  def majorityAndThresholdCountTheTargetedUsers(): Unit = {
    import ModelCompletionType._
    // Traces: Approve, Reject, Approve is an absolute majority for Approve; Approve, Reject, Hold
    // has no relative majority, so Hold; two Rejects meet the absolute threshold of 2; one vote
    // each reaches no 50 percent share, so Hold.
    assertEquals(Seq(Seq("-", "-", "Approve"), Seq("-", "-", "Hold"), Seq("-", "-", "Reject"), Seq("-", "-", "Hold")),
      decisions(
        ModelMultiInputCompletion(all, ModelMajorityCompletionCriteria(ABSOLUTE, hold)) -> Seq("Approve", "Reject", "Approve"),
        ModelMultiInputCompletion(all, ModelMajorityCompletionCriteria(RELATIVE, hold)) -> Seq("Approve", "Reject", "Hold"),
        ModelMultiInputCompletion(all, ModelThresholdCompletionCriteria(ABSOLUTE, 2, hold)) -> Seq("Approve", "Reject", "Reject"),
        ModelMultiInputCompletion(ModelPercentageAmountUserInput(100), ModelThresholdCompletionCriteria(RELATIVE, 50, hold)) -> Seq("Reject", "Approve", "Hold")))
  }
}
