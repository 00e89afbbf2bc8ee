/*
 * Engine tests that run small workflow models through WorkflowFixture and, after each queue run,
 * check the stored workflow, activity and user-task records. The companion object holds the query
 * helpers: activity captions and states, open task names, completing a task, and building and
 * applying jump-to details. Each test builds a model from the fixture's builders, starts a
 * workflow on an order, and calls runQueues so the engine processes the queued work before the
 * assertions. Task names in these tests end in " A-1", which complete relies on to find a task.
 */
package com.dravivo.workflows.engine

import com.dravivo.basis.action.User
import com.dravivo.basis.value.{BooleanValue, DravivoValue, ObjectValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.model.microflows._
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * Helpers shared by the tests; the reads and writes go through the fixture's system context.
 */
object ActivitiesJobTest {
  /** The workflow's activities in the order they were stored: caption and state. */
  def activityStates(app: WorkflowFixture, workflow: IDravivoObject): Seq[(String, String)] =
    activities(app, workflow).map(a => app.value[String](a, "Caption") -> app.state(a))

  def activities(app: WorkflowFixture, workflow: IDravivoObject): Seq[IDravivoObject] =
    // Finds activities by the workflow's numeric id. Tests index into the result, for example (1)
    // for the activity right after Start.
    app.find("System.WorkflowActivity", s"System.WorkflowActivity_Workflow = ${workflow.getId.toLong}")

  /** The user tasks that still exist (finished ones are deleted): name and state. */
  def taskNames(app: WorkflowFixture, workflow: IDravivoObject): Seq[String] =
    // Each entry reads as Name:State, for example "Ship A-1:InProgress".
    app.tasks(workflow).map(t => app.value[String](t, "Name") + ":" + app.state(t))

  def complete(app: WorkflowFixture, workflow: IDravivoObject, task: String, outcome: String, user: User): Unit = {
    // get throws if no open task has that name. runQueues then lets the engine act on the outcome
    // before the caller asserts.
    app.setOutcome(app.tasks(workflow).find(t => app.value[String](t, "Name") == s"$task A-1").get, outcome, user)
    app.runQueues()
  }

  def path(app: WorkflowFixture, obj: IDravivoObject, association: String): Seq[IDravivoObject] =
    // Follows an association as the system user and turns the Java list into a Scala sequence.
    app.core.retrieveByPath(app.system, obj, association).asScala.toSeq

  def caption(app: WorkflowFixture, details: IDravivoObject): String = details.getValue[String](app.system, "ActivityCaption")

  /** GenerateJumpToOptionsActions: the details object. */
  def jumpToDetails(app: WorkflowFixture, workflow: IDravivoObject): IDravivoObject =
    // The workflow is reloaded so the action sees its latest state. The Details output is
    // unwrapped, and get throws if it is not an object.
    DravivoValue.toObject(app.run(ModelGenerateJumpToOptionsAction("Object", "Details"), app.reload(workflow))("Details")).get

  /** Per current activity of the details: its caption and the captions of its targets. */
  def options(app: WorkflowFixture, details: IDravivoObject): Seq[(String, Seq[String])] =
    path(app, details, "System.WorkflowJumpToDetails_CurrentActivities").map(current =>
      caption(app, path(app, current, "System.WorkflowCurrentActivity_ActivityDetails").head) ->
        path(app, current, "System.WorkflowCurrentActivity_ApplicableTargets").map(caption(app, _)))

  /** Sets the current activity `from` to jump to `to`, as a user does, and applies the details with ApplyJumpToOptionsActions. */
  def applyJump(app: WorkflowFixture, details: IDravivoObject, from: String, to: String): Unit = {
    // Picks the current activity whose details caption is from; get throws if there is none.
    val current = path(app, details, "System.WorkflowJumpToDetails_CurrentActivities")
      .find(c => caption(app, path(app, c, "System.WorkflowCurrentActivity_ActivityDetails").head) == from).get
    // The target must be one of the applicable targets listed for this current activity, or get
    // throws.
    current.setValue(app.system, "Action", "JumpTo")
    current.setValue(app.system, "System.WorkflowCurrentActivity_JumpToTarget",
      path(app, current, "System.WorkflowCurrentActivity_ApplicableTargets").find(caption(app, _) == to).get.getId)
    // The chosen action and target are committed before the apply action runs on the details.
    app.core.commit(app.system, List(current).asJava)
    app.runMicroflow(app.system, Seq(ModelApplyJumpToOptionAction("Details", "Workflow")), "Details" -> ObjectValue(details))
  }
}

/** The activities a workflow model can hold, run by the engine as the host runs it. */
class ActivitiesJobTest {
  import ActivitiesJobTest._

  @Test
  def callMicroflowTaskFollowsTheFlowOfItsResultAndIsRetriedAfterAFailure(): Unit = {
    val check = ModelCallMicroflowTask(id("Check"), "Check", "App.Check", Seq(ModelMicroflowCallParameterMapping("App.Check.Order", "$WorkflowContext")),
      Seq(ModelBooleanConditionOutcome(id("yes"), value = true, flow(userTask("Ship")())), ModelBooleanConditionOutcome(id("no"), value = false, flow())))
    val app = new WorkflowFixture(Seq(workflow("Checked", check)()))
    app.user("Alice")
    // The registered microflow reads this flag on each call, so flipping it makes the same
    // microflow fail first and succeed on the retry.
    var fail = true
    app.core.registerMicroflow("App.Check", (ctx, params) =>
      if (fail) sys.error("no stock") else params("Order").asInstanceOf[IDravivoObject].getValue[java.lang.Boolean](ctx, "Approved"))
    val wf = app.callWorkflow("Checked", app.order("Approved" -> true))
    app.runQueues()
    // The thrown error leaves both the workflow and its Check activity Failed.
    assertEquals("Failed", app.state(wf))
    assertTrue(activityStates(app, wf).contains("Check" -> "Failed"))

    fail = false
    // The retry runs on the reloaded workflow. After the queues run, Check succeeds with Approved
    // true and the Ship task opens.
    app.run(ModelWorkflowOperationAction(ModelRetryOperation("Object")), app.reload(wf))
    app.runQueues()
    assertEquals("InProgress", app.state(wf))
    assertEquals(Seq("Ship A-1:InProgress"), taskNames(app, wf))
  }

  @Test
  def exclusiveSplitFollowsTheBooleanAndEnumerationOutcomesAndFailsWhenNoneMatches(): Unit = {
    // A Priority of High leads to Rush. The order with no Priority follows the outcome with the
    // empty enumeration value, to Triage.
    val priority = ModelExclusiveSplitActivity(id("Priority"), "Priority?", "$WorkflowContext/Priority",
      Seq(ModelEnumerationValueConditionOutcome(id("High"), "App.Priority.High", flow(userTask("Rush")())),
        ModelEnumerationValueConditionOutcome(id("None"), "", flow(userTask("Triage")()))))
    val approved = ModelExclusiveSplitActivity(id("Approved"), "Approved?", "$WorkflowContext/Approved",
      Seq(ModelBooleanConditionOutcome(id("yes"), value = true, flow(priority)), ModelBooleanConditionOutcome(id("no"), value = false, flow())))
    val app = new WorkflowFixture(Seq(workflow("Split", approved)()))
    app.user("Alice")
    // Four orders, one per case, are started in this order and destructured in the same order.
    val Seq(rejected, high, empty, low) = Seq(app.order("Approved" -> false), app.order("Approved" -> true, "Priority" -> "High"),
      app.order("Approved" -> true), app.order("Approved" -> true, "Priority" -> "Low")).map(app.callWorkflow("Split", _))
    app.runQueues()
    assertEquals("Completed", app.state(rejected))
    assertEquals(Seq("Rush A-1:InProgress"), taskNames(app, high))
    assertEquals(Seq("Triage A-1:InProgress"), taskNames(app, empty))
    // Low matches no outcome, so the workflow fails and the reason names the activity caption and
    // the condition expression.
    assertEquals("Failed", app.state(low))
    assertEquals("Cannot determine the outcome of 'Priority?' activity. No matching outcome found for the condition '$WorkflowContext/Priority'.",
      app.value[String](low, "Reason"))
  }

  @Test
  def parallelSplitMergesOnlyWhenEveryBranchHasReachedIt(): Unit = {
    // Close follows the split in the workflow, so it can only open once both branches have
    // finished.
    val split = ModelParallelSplitActivity(id("Split"), "Split", Seq(ModelParallelSplitOutcome(id("left"), flow(userTask("Pack", outcome("Done"))())),
      ModelParallelSplitOutcome(id("right"), flow(userTask("Bill", outcome("Done"))()))))
    val app = new WorkflowFixture(Seq(workflow("Parallel", split, userTask("Close")())()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Parallel", app.order())
    app.runQueues()
    // Both branch tasks open at the same time; the order of their records is not fixed, so the
    // names are compared as a set.
    assertEquals(Set("Pack A-1:InProgress", "Bill A-1:InProgress"), taskNames(app, wf).toSet)
    complete(app, wf, "Pack", "Done", alice)
    // After Pack is done only Bill stays open, and Close has not been created because the right
    // branch has not reached the merge.
    assertEquals(Seq("Bill A-1:InProgress"), taskNames(app, wf))
    complete(app, wf, "Bill", "Done", alice)
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, wf))
  }

  @Test
  def waitForNotificationGoesOnWhenNotified(): Unit = {
    // The activity waits under the name Paid; notifications address it qualified as
    // App.Waiting.Paid.
    val app = new WorkflowFixture(Seq(workflow("Waiting", ModelWaitForNotificationActivity(id("Wait"), "Wait", "Paid"))()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Waiting", app.order())
    app.runQueues()
    // Wait stays Suspended until it is notified.
    assertEquals(Seq("Start" -> "Finished", "Wait" -> "Suspended"), activityStates(app, wf))
    // Notifies as Alice and returns the action's result map, which holds the Released output.
    def notify(name: String) = app.run(ModelNotifyWorkflowAction("Object", name, "Released"), app.reload(wf), app.core.createUserContext(alice))
    // An unknown waiting name is refused with an exception.
    assertEquals("Failed to notify workflow with error: 'Cannot find waiting activity named 'App.Waiting.Shipped'.'",
      assertThrows(classOf[DravivoRuntimeException], () => notify("App.Waiting.Shipped")).getMessage)
    assertEquals(BooleanValue(true), notify("App.Waiting.Paid")("Released"))
    app.runQueues()
    assertEquals("Completed", app.state(wf))
    // The Wait activity, the second record, stores the notifying user as its TaskActor.
    assertEquals(alice.userObjectId, app.value(activities(app, wf)(1), "System.WorkflowActivity_TaskActor"))

    // Once the workflow has completed, even the right name is refused.
    assertEquals("Failed to notify workflow with error: 'A workflow in state Completed cannot be notified.'",
      assertThrows(classOf[DravivoRuntimeException], () => notify("App.Waiting.Paid")).getMessage)
  }

  @Test
  def subWorkflowIsCalledSynchronouslyOrAsynchronouslyAndFailsTheParentWhenLocked(): Unit = {
    // The call passes the order to the sub-workflow's Order parameter; async decides whether the
    // parent waits for the child.
    def call(name: String, async: Boolean) = ModelCallWorkflowActivity(id(name), name, "App.Sub",
      Seq(ModelMicroflowCallParameterMapping("App.Sub.Order", "$WorkflowContext")), async)
    val app = new WorkflowFixture(Seq(workflow("Sub", userTask("Pack", outcome("Done"))())(),
      workflow("Sync", call("CallSync", async = false), userTask("Close")())(), workflow("Async", call("CallAsync", async = true), userTask("Close")())()))
    val alice = app.user("Alice")
    val Seq(sync, async) = Seq("Sync", "Async").map(app.callWorkflow(_, app.order()))
    app.runQueues()
    // Each parent's child is found through the ParentWorkflow association; head takes the first
    // match.
    val Seq(syncChild, asyncChild) = Seq(sync, async).map(p => app.find("System.Workflow", s"System.Workflow_ParentWorkflow = ${p.getId.toLong}").head)
    // The synchronous call activity stores the id of the child it started.
    assertEquals(syncChild.getId, app.value(activities(app, sync)(1), "System.WorkflowActivity_SubWorkflow"))
    // The synchronous parent has no open task while its child runs, whereas the asynchronous
    // parent has already reached Close.
    assertEquals(Seq(), taskNames(app, sync))
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, async))
    assertEquals("InProgress", app.state(asyncChild))
    // Finishing the child's task completes the child and resumes the synchronous parent at Close.
    complete(app, syncChild, "Pack", "Done", alice)
    assertEquals("Completed", app.state(syncChild))
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, sync))

    // Locks the App.Sub definition without pausing running workflows, so only the start of a new
    // sub-workflow fails.
    app.runMicroflow(app.system, Seq(ModelLockWorkflowAction(ModelWorkflowDefinitionNameSelection("App.Sub"), pauseAllWorkflows = false)))
    val failing = app.callWorkflow("Sync", app.order())
    app.runQueues()
    assertEquals("Failed", app.state(failing))
    assertEquals("The sub-workflow App.Sub cannot be started: its definition is locked.", app.value[String](failing, "Reason"))
  }

  @Test
  def modelledJumpToLoopsBackToAnEarlierActivity(): Unit = {
    // Rework leads to a jump-to activity that targets Review through its id string.
    val review = userTask("Review", outcome("Approve"), outcome("Rework", ModelJumpToActivity(id("Back"), "Back", id("Review").toString)))()
    val app = new WorkflowFixture(Seq(workflow("Loop", review)()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Loop", app.order())
    app.runQueues()
    complete(app, wf, "Review", "Rework", alice)
    // The loop adds new Back and Review activity records instead of reusing the first Review.
    assertEquals(Seq("Start", "Review", "Back", "Review"), activityStates(app, wf).map(_._1))
    assertEquals(Seq("Review A-1:InProgress"), taskNames(app, wf))
    complete(app, wf, "Review", "Approve", alice)
    assertEquals("Completed", app.state(wf))
  }

  @Test
  def jumpToOptionsAreGeneratedAndAppliedAndRefusedOnceTheWorkflowMovedOn(): Unit = {
    // Review, Ship and Close run one after another, each with a single Done outcome.
    val app = new WorkflowFixture(Seq(workflow("Jump", Seq("Review", "Ship", "Close").map(userTask(_, outcome("Done"))()): _*)()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Jump", app.order())
    app.runQueues()
    val atReview = jumpToDetails(app, wf)
    // While the workflow is at Review, every other activity is offered as a target, including
    // Start and End.
    assertEquals(Seq("Review" -> Seq("Start", "Ship", "Close", "End")), options(app, atReview))
    complete(app, wf, "Review", "Done", alice)
    // atReview was generated before Review was completed, so applying it is refused.
    val error = assertThrows(classOf[DravivoRuntimeException], () => applyJump(app, atReview, "Review", "Close"))
    assertTrue(error.getMessage.contains("The workflow must have been changed since the jump-to options have been generated."), error.getMessage)

    // Fresh details generated at Ship jump back to Review. Ship is marked Replaced and a new
    // Review task opens.
    applyJump(app, jumpToDetails(app, wf), "Ship", "Review")
    app.runQueues()
    assertEquals(Seq("Review A-1:InProgress"), taskNames(app, wf))
    assertTrue(activityStates(app, wf).contains("Ship" -> "Replaced"))
  }
}
