package com.dravivo.workflows.engine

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

/** The activities a workflow model can hold, run by the engine as the host runs it. */
class ActivitiesJobTest {
  private def log(app: WorkflowFixture): Unit =
    (app.core.getLogger("Workflow Engine").lines ++ app.core.getLogger("Task Queue").lines).filter(_.level != "TRACE").foreach(println)

  private def activityStates(app: WorkflowFixture, workflow: IDravivoObject): Seq[(String, String)] =
    app.find("System.WorkflowActivity", s"System.WorkflowActivity_Workflow = ${workflow.getId.toLong}")
      .map(a => app.value[String](a, "Caption") -> app.state(a))

  private def taskNames(app: WorkflowFixture, workflow: IDravivoObject): Seq[String] =
    app.tasks(workflow).map(t => app.value[String](t, "Name") + ":" + app.state(t))

  private def complete(app: WorkflowFixture, workflow: IDravivoObject, task: String, outcome: String, user: com.dravivo.basis.action.User): Unit = {
    app.setOutcome(app.tasks(workflow).find(t => app.value[String](t, "Name") == s"$task A-1" && app.state(t) == "InProgress").get, outcome, user)
    app.runQueues()
  }

  @Test
  def callMicroflowTaskFollowsTheFlowOfItsResultAndIsRetriedAfterAFailure(): Unit = {
    val check = ModelCallMicroflowTask(id("Check"), "Check", "App.Check", Seq(ModelMicroflowCallParameterMapping("App.Check.Order", "$WorkflowContext")),
      Seq(ModelBooleanConditionOutcome(id("yes"), value = true, flow(userTask("Ship")())), ModelBooleanConditionOutcome(id("no"), value = false, flow())))
    val app = new WorkflowFixture(Seq(workflow("Checked", check)()))
    app.user("Alice")
    var fail = true
    app.core.registerMicroflow("App.Check", (ctx, params) =>
      if (fail) sys.error("no stock") else params("Order").asInstanceOf[IDravivoObject].getValue[java.lang.Boolean](ctx, "Approved"))
    val wf = app.callWorkflow("Checked", app.order("Approved" -> true))
    app.runQueues()
    assertEquals("Failed", app.state(wf))
    assertTrue(activityStates(app, wf).contains("Check" -> "Failed"))

    fail = false
    app.run(ModelWorkflowOperationAction(ModelRetryOperation("Object")), app.reload(wf))
    app.runQueues()
    assertEquals("InProgress", app.state(wf))
    assertEquals(Seq("Ship A-1:InProgress"), taskNames(app, wf))
  }

  @Test
  def exclusiveSplitFollowsTheBooleanAndEnumerationOutcomesAndFailsWhenNoneMatches(): Unit = {
    val priority = ModelExclusiveSplitActivity(id("Priority"), "Priority?", "$WorkflowContext/Priority",
      Seq(ModelEnumerationValueConditionOutcome(id("High"), "App.Priority.High", flow(userTask("Rush")())),
        ModelEnumerationValueConditionOutcome(id("None"), "", flow(userTask("Triage")()))))
    val approved = ModelExclusiveSplitActivity(id("Approved"), "Approved?", "$WorkflowContext/Approved",
      Seq(ModelBooleanConditionOutcome(id("yes"), value = true, flow(priority)), ModelBooleanConditionOutcome(id("no"), value = false, flow())))
    val app = new WorkflowFixture(Seq(workflow("Split", approved)()))
    app.user("Alice")
    val Seq(rejected, high, empty, low) = Seq(app.order("Approved" -> false), app.order("Approved" -> true, "Priority" -> "High"),
      app.order("Approved" -> true), app.order("Approved" -> true, "Priority" -> "Low")).map(app.callWorkflow("Split", _))
    app.runQueues()
    assertEquals("Completed", app.state(rejected))
    assertEquals(Seq("Rush A-1:InProgress"), taskNames(app, high))
    assertEquals(Seq("Triage A-1:InProgress"), taskNames(app, empty))
    assertEquals("Failed", app.state(low))
    assertEquals("Cannot determine the outcome of 'Priority?' activity. No matching outcome found for the condition '$WorkflowContext/Priority'.",
      app.value[String](low, "Reason"))
  }

  @Test
  def parallelSplitMergesOnlyWhenEveryBranchHasReachedIt(): Unit = {
    val split = ModelParallelSplitActivity(id("Split"), "Split", Seq(ModelParallelSplitOutcome(id("left"), flow(userTask("Pack", outcome("Done"))())),
      ModelParallelSplitOutcome(id("right"), flow(userTask("Bill", outcome("Done"))()))))
    val app = new WorkflowFixture(Seq(workflow("Parallel", split, userTask("Close")())()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Parallel", app.order())
    app.runQueues()
    assertEquals(Set("Pack A-1:InProgress", "Bill A-1:InProgress"), taskNames(app, wf).toSet)
    complete(app, wf, "Pack", "Done", alice)
    assertEquals(Seq("Bill A-1:InProgress"), taskNames(app, wf))
    complete(app, wf, "Bill", "Done", alice)
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, wf))
  }

  @Test
  def waitForNotificationGoesOnWhenNotified(): Unit = {
    val app = new WorkflowFixture(Seq(workflow("Waiting", ModelWaitForNotificationActivity(id("Wait"), "Wait", "Paid"))()))
    val wf = app.callWorkflow("Waiting", app.order())
    app.runQueues()
    assertEquals(Seq("Start" -> "Finished", "Wait" -> "Suspended"), activityStates(app, wf).take(2))
    def notify(name: String) = app.run(ModelNotifyWorkflowAction("Object", name, "Released"), app.reload(wf))
    assertEquals("Failed to notify workflow with error: 'Cannot find waiting activity named 'App.Waiting.Shipped'.'",
      assertThrows(classOf[DravivoRuntimeException], () => notify("App.Waiting.Shipped")).getMessage)
    assertEquals(BooleanValue(true), notify("App.Waiting.Paid")("Released"))
    app.runQueues()
    assertEquals("Completed", app.state(wf))

    assertEquals("Failed to notify workflow with error: 'A workflow in state Completed cannot be notified.'",
      assertThrows(classOf[DravivoRuntimeException], () => notify("App.Waiting.Paid")).getMessage)
  }

  @Test
  def subWorkflowIsCalledSynchronouslyOrAsynchronouslyAndFailsTheParentWhenLocked(): Unit = {
    def call(name: String, async: Boolean) = ModelCallWorkflowActivity(id(name), name, "App.Sub",
      Seq(ModelMicroflowCallParameterMapping("App.Sub.Order", "$WorkflowContext")), async)
    val app = new WorkflowFixture(Seq(workflow("Sub", userTask("Pack", outcome("Done"))())(), workflow("Sync", call("CallSync", async = false), userTask("Close")())(),
      workflow("Async", call("CallAsync", async = true), userTask("Close")())()))
    val alice = app.user("Alice")
    val Seq(sync, async) = Seq("Sync", "Async").map(app.callWorkflow(_, app.order()))
    app.runQueues()
    val Seq(syncChild, asyncChild) = Seq(sync, async).map(p => app.find("System.Workflow", s"System.Workflow_ParentWorkflow = ${p.getId.toLong}").head)
    assertEquals(Seq(), taskNames(app, sync))
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, async))
    assertEquals("InProgress", app.state(asyncChild))
    complete(app, syncChild, "Pack", "Done", alice)
    assertEquals("Completed", app.state(syncChild))
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, sync))

    app.runMicroflow(app.system, Seq(ModelLockWorkflowAction(ModelWorkflowDefinitionNameSelection("App.Sub"), pauseAllWorkflows = false)))
    val failing = app.callWorkflow("Sync", app.order())
    app.runQueues()
    assertEquals("Failed", app.state(failing))
    assertEquals("The sub-workflow App.Sub cannot be started: its definition is locked.", app.value[String](failing, "Reason"))
  }

  @Test
  def modelledJumpToLoopsBackToAnEarlierActivity(): Unit = {
    val review = userTask("Review", outcome("Approve"), outcome("Rework", ModelJumpToActivity(id("Back"), "Back", id("Review").toString)))()
    val app = new WorkflowFixture(Seq(workflow("Loop", review)()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Loop", app.order())
    app.runQueues()
    complete(app, wf, "Review", "Rework", alice)
    assertEquals(Seq("Start", "Review", "Back", "Review"), activityStates(app, wf).map(_._1))
    assertEquals(Seq("Review A-1:InProgress"), taskNames(app, wf))
    complete(app, wf, "Review", "Approve", alice)
    assertEquals("Completed", app.state(wf))
  }

  @Test
  def jumpToOptionsAreGeneratedAndAppliedAndRefusedOnceTheWorkflowMovedOn(): Unit = {
    val app = new WorkflowFixture(Seq(workflow("Jump", Seq("Review", "Ship", "Close").map(userTask(_, outcome("Done"))()): _*)()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Jump", app.order())
    app.runQueues()
    def generate() = DravivoValue.toObject(app.run(ModelGenerateJumpToOptionsAction("Object", "Details"), app.reload(wf))("Details")).get
    def path(obj: IDravivoObject, association: String) = app.core.retrieveByPath(app.system, obj, association).asScala.toSeq
    def caption(details: IDravivoObject) = details.getValue[String](app.system, "ActivityCaption")
    def apply(details: IDravivoObject, target: String) = {
      val Seq(current) = path(details, "System.WorkflowJumpToDetails_CurrentActivities")
      current.setValue(app.system, "Action", "JumpTo")
      current.setValue(app.system, "System.WorkflowCurrentActivity_JumpToTarget",
        path(current, "System.WorkflowCurrentActivity_ApplicableTargets").find(caption(_) == target).get.getId)
      app.core.commit(app.system, List(current).asJava)
      app.runMicroflow(app.system, Seq(ModelApplyJumpToOptionAction("Details", "Workflow")), "Details" -> ObjectValue(details))
    }
    val atReview = generate()
    val Seq(current) = path(atReview, "System.WorkflowJumpToDetails_CurrentActivities")
    assertEquals("Review", caption(path(current, "System.WorkflowCurrentActivity_ActivityDetails").head))
    assertEquals(Seq("Start", "Ship", "Close", "End"), path(current, "System.WorkflowCurrentActivity_ApplicableTargets").map(caption))
    complete(app, wf, "Review", "Done", alice)
    val error = assertThrows(classOf[DravivoRuntimeException], () => apply(atReview, "Close"))
    assertTrue(error.getMessage.contains("The workflow must have been changed since the jump-to options have been generated."), error.getMessage)

    apply(generate(), "Review")
    app.runQueues()
    assertEquals(Seq("Review A-1:InProgress"), taskNames(app, wf))
    assertTrue(activityStates(app, wf).contains("Ship" -> "Replaced"))
  }
}
