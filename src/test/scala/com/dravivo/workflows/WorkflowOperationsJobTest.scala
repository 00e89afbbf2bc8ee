/*
 * Exercises the workflow microflow actions on a WorkflowFixture. It covers calling a workflow,
 * reading its data and opening its admin page, as well as each operation, definition lock and
 * unlock, the state-change microflow and engine configuration. Each test builds a fresh fixture
 * and then alternates runQueues with actions. Activity execution and task creation happen on the
 * queues, while the operations change state at once. Refusals are checked through failure's
 * exception message, so exact texts are pinned. The last test tabulates which operations each
 * state accepts.
 */
package com.dravivo.workflows

import java.util.Date

import scala.util.Try

import com.dravivo.configuration.Configuration
import com.dravivo.basis.value.EmptyValue
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IFeedback}
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.{PageModel, WebUIImpl}
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.external.runtimeintegration.{DravivoWorkflowConfiguration, TaskQueueActions}
import com.dravivo.workflows.model.microflows._
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Calling and operating workflows through the microflow actions, and what each state allows. */
class WorkflowOperationsJobTest {
  /**
   * One Review task with a single Approve outcome, an admin page opened as a modal popup, and a
   * due date taken from the order's Due attribute.
   */
  private val review = workflow("Approval", userTask("Review", outcome("Approve"))())(
    adminPage = Some(ModelPageReference("App.ApprovalAdmin", Nil, ModelFormLocation.MODALPOPUP)), dueDate = Some("$WorkflowContext/Due"))

  /**
   * Reloads the workflow first, so the operation sees its stored state rather than the object the
   * test got from an earlier step.
   */
  private def operate(app: WorkflowFixture, operation: ModelWorkflowOperation, workflow: IDravivoObject): Unit =
    app.run(ModelWorkflowOperationAction(operation), app.reload(workflow))

  /**
   * Evaluates the by-name block, expects any Exception and returns its message; the test fails if
   * nothing throws.
   */
  private def failure(run: => Any): String = assertThrows(classOf[Exception], () => run).getMessage

  @Test
  def callWorkflowStartsAnInstanceThatRunsToItsFirstTask(): Unit = {
    val app = new WorkflowFixture(Seq(review))
    val due = new Date(1700000000000L)
    val approval = app.callWorkflow("Approval", app.order("Due" -> due), app.core.createUserContext(app.user("Ann")))
    // Name, description and due date are already set by the call, before any queue run.
    assertEquals(Seq("InProgress", "Approval A-1", "Approval of an order", due),
      Seq(app.state(approval), app.value[String](approval, "Name"), app.value[String](approval, "Description"), app.value[Date](approval, "DueDate")))
    // The first task exists only after the queues run, named from the task template.
    app.runQueues()
    assertEquals(Seq("Review A-1"), app.tasks(approval).map(app.value[String](_, "Name")))

    // An empty context value makes the call throw with this message.
    assertEquals("The workflow can't be instantiated as the context variable is empty.", failure(app.runMicroflow(app.system,
      Seq(ModelWorkflowCallAction("App.Approval", "Order", useReturnVariable = false, null)), "Order" -> EmptyValue)))
  }

  @Test
  def getWorkflowDataReturnsTheContextObjectOfAWorkflowOfTheNamedDefinition(): Unit = {
    val app = new WorkflowFixture(Seq(review))
    val order = app.order()
    val approval = app.callWorkflow("Approval", order)
    // The Data variable holds the workflow's context object, so its id equals the order's.
    assertEquals(order.getId, app.run(ModelGetWorkflowDataAction("Object", "App.Approval", "Data"), approval)("Data").get.asInstanceOf[IDravivoObject].getId)
    // Naming a definition other than the workflow's own throws rather than returning an empty
    // value.
    assertEquals("The workflow data can't be retrieved as the workflow is not of type 'App.Other'.",
      failure(app.run(ModelGetWorkflowDataAction("Object", "App.Other", "Data"), approval)))
  }

  @Test
  def openWorkflowOpensTheAdminPageWithTheWorkflowInTheClient(): Unit = {
    // The page is registered with width 800 before the fixture starts, and the feedback below
    // reports that width.
    WebUIImpl.getInstance().registerPage(new PageModel("App.ApprovalAdmin", 800, 600))
    val app = new WorkflowFixture(Seq(review, workflow("Plain")()))
    val approval = app.callWorkflow("Approval", app.order())
    val client = app.core.createClientContext(app.user("Ann"))
    app.run(ModelOpenWorkflowAction("Object"), approval, client)
    // Opening leaves exactly one OpenFormFeedback on the client context; any other feedback makes
    // the pattern throw.
    val Seq(open: OpenFormFeedback) = client.feedback
    // MODALPOPUP in the model becomes the MODAL target, the path is built from module and page
    // name, and the workflow's id is passed as $pageParameter.
    assertEquals(Seq("pages/App/ApprovalAdmin", IFeedback.FormTarget.MODAL, Map("$pageParameter" -> Some(approval.getId)), Some(800)),
      Seq(open.pagePath, open.target, open.pageParameters, open.popupWidth))
    // Plain has no admin page, so opening it throws.
    assertEquals("No admin page has been set for this workflow.",
      failure(app.run(ModelOpenWorkflowAction("Object"), app.callWorkflow("Plain", app.order()), client)))
  }

  @Test
  def abortEndsTheWorkflowWithItsTasksAndSubWorkflowsAndRerunsTheParent(): Unit = {
    val app = new WorkflowFixture(Seq(review, parentOf("Approval"), workflow("Quick")()),
      ModelWorkflowsProjectSettingsPart(Employee, None, Some(ModelMicroflowBasedEvent("App.TaskChanged", Nil))))
    // Registered as a no-op so that the user-task state-change microflow named in the settings can
    // run.
    app.core.registerMicroflow("App.TaskChanged", (_, _) => ())
    app.user("Ann")
    val (parent, child) = (app.callWorkflow("ApprovalParent", app.order()), app.callWorkflow("ApprovalParent", app.order()))
    app.runQueues()
    // parent and child are two separate ApprovalParent instances; first and second are their
    // Approval sub-workflows, found through the ParentWorkflow association.
    val Seq(first, second) = Seq(parent, child).map(p => app.find("System.Workflow", s"System.Workflow_ParentWorkflow = ${p.getId.toLong}").head)
    // The reason's {1} is filled from $Object/Name, the sub-workflow's name, which gives Stopped
    // for Approval A-1.
    operate(app, ModelAbortOperation("Object", text("Stopped for {1}", "$Object/Name")), first)
    assertEquals(Seq("Aborted", "Stopped for Approval A-1", "Aborted"), Seq(app.state(first), app.value[String](first, "Reason"), app.state(app.tasks(first).head)))
    // Aborting the sub-workflow reruns its parent on the queues, and the parent ends Failed.
    app.runQueues()
    assertEquals("Failed", app.state(parent))

    // Aborting the parent instance aborts its running sub-workflow too, with no queue run in
    // between.
    operate(app, ModelAbortOperation("Object", text("Stopped")), child)
    assertEquals(Seq("Aborted", "Aborted"), Seq(app.state(child), app.state(second)))
    val quick = app.callWorkflow("Quick", app.order())
    app.runQueues()
    // Quick has no activities, so it is finished after the queue run and abort is refused.
    assertTrue(failure(operate(app, ModelAbortOperation("Object", text("Stopped")), quick)).contains("Invalid state for aborting"))
  }

  @Test
  def pauseHoldsTheWorkflowWithItsTasksAndUnpauseRerunsIt(): Unit = {
    val app = new WorkflowFixture(Seq(review))
    val ann = app.user("Ann")
    val approval = app.callWorkflow("Approval", app.order())
    app.runQueues()
    val Seq(task) = app.tasks(approval)
    operate(app, ModelPauseOperation("Object"), approval)
    // Pausing the workflow pauses its open task in the same call.
    assertEquals(Seq("Paused", "Paused"), Seq(app.state(approval), app.state(task)))
    operate(app, ModelUnpauseOperation("Object"), approval)
    assertEquals(Seq("InProgress", "InProgress"), Seq(app.state(approval), app.state(task)))
    // Unpause queues exactly one ExecuteWorkflow call, checked before runQueues consumes it.
    assertEquals(Seq(TaskQueueActions.ExecuteWorkflow), app.core.queuedCalls.map(_.action))
    app.runQueues()
    // The task is reloaded so that its unpaused stored version is the one acted on.
    app.setOutcome(app.reload(task), "Approve", ann)
    app.runQueues()
    assertEquals("Completed", app.state(approval))
    assertTrue(failure(operate(app, ModelUnpauseOperation("Object"), approval)).contains("Unpause action is not available"))
  }

  @Test
  def restartRunsARunningOrAbortedWorkflowFromItsStart(): Unit = {
    val app = new WorkflowFixture(Seq(review))
    val ann = app.user("Ann")
    val approval = app.callWorkflow("Approval", app.order())
    app.runQueues()
    val Seq(first) = app.tasks(approval)
    // Restarting an in-progress workflow replaces its task: after the queues run, the only task
    // has a new id.
    operate(app, ModelRestartOperation("Object"), approval)
    app.runQueues()
    val Seq(second) = app.tasks(approval)
    assertNotEquals(first.getId, second.getId)
    operate(app, ModelAbortOperation("Object", text("Stopped")), approval)
    // Restart also works from Aborted, and the workflow then runs to completion, but it is refused
    // once Completed.
    operate(app, ModelRestartOperation("Object"), approval)
    app.runQueues()
    app.setOutcome(app.tasks(approval).head, "Approve", ann)
    app.runQueues()
    assertEquals("Completed", app.state(approval))
    assertTrue(failure(operate(app, ModelRestartOperation("Object"), approval)).contains("Restart action is not available"))
  }

  @Test
  def retryRerunsTheFailedActivitiesOnceTheCauseIsFixed(): Unit = {
    val app = new WorkflowFixture(Seq(
      workflow("Check", ModelExclusiveSplitActivity(id("Approved?"), "Approved?", "$WorkflowContext/Approved",
        Seq(ModelBooleanConditionOutcome(id("Yes"), value = true, flow()))))(),
      workflow("Send", ModelCallMicroflowTask(id("Mail"), "Mail", "App.Mail", Seq(ModelMicroflowCallParameterMapping("App.Mail.Order", "$WorkflowContext")),
        Seq(ModelVoidConditionOutcome(id("Sent"), flow()))))()))
    // Mail throws, so Send fails at its microflow task; Check fails because Approved is false and
    // its split has only a true outcome.
    app.core.registerMicroflow("App.Mail", (_, _) => throw new IllegalStateException("mail server down"))
    val order = app.order("Approved" -> false)
    val (check, send) = (app.callWorkflow("Check", order), app.callWorkflow("Send", order))
    app.runQueues()
    assertEquals(Seq("Failed", "Failed"), Seq(app.state(check), app.state(send)))
    // A freshly called Send has not yet run and is still InProgress, so retry is refused there.
    assertTrue(failure(operate(app, ModelRetryOperation("Object"), app.callWorkflow("Send", order))).contains("Retry action is not available"))

    val fixed = app.reload(order)
    // Approved is set to true and committed, and Mail is re-registered to succeed, before the
    // retries; the rerun activities then see the new data.
    fixed.setValue(app.system, "Approved", true)
    app.core.commit(app.system, java.util.List.of(fixed))
    app.core.registerMicroflow("App.Mail", (_, _) => ())
    Seq(check, send).foreach(operate(app, ModelRetryOperation("Object"), _))
    app.runQueues()
    assertEquals(Seq("Completed", "Completed"), Seq(app.state(check), app.state(send)))
  }

  @Test
  def lockingADefinitionStopsCallsAndPausesItsInstancesAndUnlockingResumesThem(): Unit = {
    val app = new WorkflowFixture(Seq(review))
    app.user("Ann")
    val (running, paused) = (app.callWorkflow("Approval", app.order()), app.callWorkflow("Approval", app.order()))
    app.runQueues()
    val definition = app.find("System.WorkflowDefinition", "Name = 'App.Approval'").head
    // Both helpers run with the definition bound to Object, so byName and byObject select the same
    // definition.
    def lock(selection: ModelWorkflowDefinitionSelection, pause: Boolean) = app.run(ModelLockWorkflowAction(selection, pause), definition)
    def unlock(selection: ModelWorkflowDefinitionSelection, resume: Boolean) = app.run(ModelUnlockWorkflowAction(selection, resume), definition)
    val (byName, byObject) = (ModelWorkflowDefinitionNameSelection("App.Approval"), ModelWorkflowDefinitionObjectSelection("Object"))

    lock(byName, pause = true)
    app.runQueues()
    assertEquals(Seq("Paused", "Paused", "Workflow definition is locked."), Seq(app.state(running), app.state(paused), app.value[String](running, "Reason")))
    // A locked definition refuses new calls.
    assertEquals("The workflow cannot be started: its definition is locked.", failure(app.callWorkflow("Approval", app.order())))
    // A second lock throws whichever selection kind is used.
    assertEquals("The workflow definition is locked already.", failure(lock(byObject, pause = false)))
    // Unlocking without resume leaves the instances paused by the lock Paused.
    unlock(byObject, resume = false)
    app.runQueues()
    assertEquals("Paused", app.state(running))
    // The definition was already unlocked, so this unlock throws.
    assertEquals("The workflow definition is not locked.", failure(unlock(byName, resume = true)))

    // running is unpaused by hand first; a lock without pause followed by an unlock with resume
    // then returns paused and its tasks to InProgress.
    operate(app, ModelUnpauseOperation("Object"), running)
    lock(byObject, pause = false)
    unlock(byName, resume = true)
    app.runQueues()
    assertEquals(Seq("InProgress", "InProgress"), Seq(app.state(running), app.state(paused)))
    assertTrue(app.tasks(paused).forall(app.state(_) == "InProgress"))
  }

  @Test
  def aResumeReturnsEachWorkflowToTheStateItWasPausedFromThroughMigrationsAndLaterOperations(): Unit = {
    def approval(activities: ModelWorkflowActivity*) = workflow("Approval", activities: _*)()
    val (review, check) = (userTask("Review", outcome("Approve"))(), userTask("Check", outcome("Done"))())
    val app = new WorkflowFixture(Seq(approval(review)))
    app.user("Ann")
    val definition = app.find("System.WorkflowDefinition", "Name = 'App.Approval'").head
    // Locks with pause and runs the queues, then runs the block while locked, then unlocks with
    // resume and runs the queues again.
    def lockAndResume(whileLocked: => Unit): Unit = {
      app.run(ModelLockWorkflowAction(ModelWorkflowDefinitionObjectSelection("Object"), pauseAllWorkflows = true), definition)
      app.runQueues()
      whileLocked
      app.run(ModelUnlockWorkflowAction(ModelWorkflowDefinitionObjectSelection("Object"), resumeAllPausedWorkflows = true), definition)
      app.runQueues()
    }
    // The workflow's state followed by the state of each of its tasks.
    def states(workflow: IDravivoObject) = app.state(workflow) +: app.tasks(workflow).map(app.state)
    // Migrated to a new version while paused by the lock.
    val migrated = app.callWorkflow("Approval", app.order())
    app.runQueues()
    // While locked, the model gains a Check task after Approve; after the resume the migrated
    // workflow and its task are back to InProgress.
    lockAndResume { app.reloadModel(approval(review.copy(outcomes = Seq(outcome("Approve", check))))); app.runQueues() }
    assertEquals(Seq("InProgress", "InProgress"), states(migrated))

    // Paused by hand before the lock: the resume keeps it and its task paused, and nothing remembers the lock later.
    val manual = app.callWorkflow("Approval", app.order())
    app.runQueues()
    operate(app, ModelPauseOperation("Object"), manual)
    lockAndResume(())
    assertEquals(Seq("Paused", "Paused"), states(manual))
    // Unpausing and restarting afterwards behave as usual, so the lock left no mark on the
    // workflow.
    operate(app, ModelUnpauseOperation("Object"), manual)
    operate(app, ModelRestartOperation("Object"), manual)
    app.runQueues()
    assertEquals(Seq("InProgress", "InProgress"), states(manual))

    // Incompatible but continuable through a lock and resume.
    app.reloadModel(approval(check, review))
    app.runQueues()
    lockAndResume(())
    // A lock and resume leave an Incompatible workflow as it is; the continue operation brings it
    // back to InProgress.
    assertEquals("Incompatible", app.state(migrated))
    operate(app, ModelContinueOperation("Object"), migrated)
    app.runQueues()
    assertEquals("InProgress", app.state(migrated))
  }

  @Test
  def theStateChangeMicroflowRunsOnEveryStateChangeBeforeExecutionGoesOn(): Unit = {
    val event = ModelMicroflowBasedEvent("App.StateChanged", Seq(ModelMicroflowCallParameterMapping("App.StateChanged.Workflow", "$WorkflowInstance")))
    val own = () => new WorkflowFixture(Seq(workflow("Approval", userTask("Review", outcome("Approve"))())(onStateChange = Some(event))))
    val byDefault = () => new WorkflowFixture(Seq(review), ModelWorkflowsProjectSettingsPart(Employee, Some(event), None))
    // The same event is tried once set on the workflow and once as the project default, and both
    // must record the same sequence.
    for (start <- Seq(own, byDefault)) {
      val app = start()
      val ann = app.user("Ann")
      // Each call of the microflow appends the workflow's state and its task count at that moment.
      var seen = Vector.empty[(String, Int)]
      app.core.registerMicroflow("App.StateChanged", (_, parameters) => {
        val workflow = parameters("Workflow").asInstanceOf[IDravivoObject]
        seen :+= app.state(workflow) -> app.tasks(workflow).size
      })
      val approval = app.callWorkflow("Approval", app.order())
      app.runQueues()
      Seq(ModelPauseOperation("Object"), ModelUnpauseOperation("Object")).foreach { operation =>
        operate(app, operation, approval)
        app.runQueues()
      }
      app.setOutcome(app.tasks(approval).head, "Approve", ann)
      app.runQueues()
      // The first entry is InProgress with 0 tasks, so the microflow ran before the first task was
      // created; Completed with 0 follows the outcome.
      assertEquals(Seq("InProgress" -> 0, "Paused" -> 1, "InProgress" -> 1, "Completed" -> 0), seen)
    }
  }

  @Test
  def theEngineSettingsBoundARunAndKeepSubWorkflowsAndAFinishedChildRerunsItsParent(): Unit = {
    // MaxActivityExecutions 2 bounds how many activities run at once; Long's four steps still
    // complete, and the engine logs that it reached the limit.
    Configuration.setValue(DravivoWorkflowConfiguration.MaxActivityExecutions, "2")
    // With this set to false, aborting ApprovalParent leaves its sub-workflow InProgress.
    Configuration.setValue(DravivoWorkflowConfiguration.AbortSubWorkflowsOnActivityAbort, "false")
    // Both settings are reset to null in finally, so they do not leak into other tests even when
    // an assertion fails.
    try {
      val steps = (1 to 4).map(n => ModelExclusiveSplitActivity(id(s"Step $n"), s"Step $n", "$WorkflowContext/Approved",
        Seq(ModelBooleanConditionOutcome(id(s"Step $n done"), value = true, flow()))))
      val app = new WorkflowFixture(Seq(review, workflow("Long", steps: _*)(), parentOf("Long"), parentOf("Approval")))
      app.user("Ann")
      val (long, approval) = (app.callWorkflow("LongParent", app.order("Approved" -> true)), app.callWorkflow("ApprovalParent", app.order()))
      app.runQueues()
      assertEquals(Seq("Completed", "Completed"), (app.find("System.Workflow", s"System.Workflow_ParentWorkflow = ${long.getId.toLong}") :+ long).map(app.state))
      assertTrue(app.core.getLogger("Workflow Engine").lines.exists(_.message.startsWith("Reached 2 activities executed at once")))
      operate(app, ModelAbortOperation("Object", text("Stopped")), approval)
      assertEquals(Seq("InProgress"), app.find("System.Workflow", s"System.Workflow_ParentWorkflow = ${approval.getId.toLong}").map(app.state))
    } finally Seq(DravivoWorkflowConfiguration.MaxActivityExecutions, DravivoWorkflowConfiguration.AbortSubWorkflowsOnActivityAbort).foreach(Configuration.setValue(_, null))
  }

  @Test
  def eachOperationIsAllowedOnlyFromItsStates(): Unit = {
    // Quick reaches Completed and Check reaches Failed in one queue run, while Approval waits at
    // its task.
    val app = new WorkflowFixture(Seq(review, workflow("Quick")(), workflow("Check", ModelExclusiveSplitActivity(id("Approved?"), "Approved?",
      "$WorkflowContext/Approved", Seq(ModelBooleanConditionOutcome(id("Yes"), value = true, flow()))))()))
    app.user("Ann")
    val (abort, pause, unpause, restart, retry) = (ModelAbortOperation("Object", text("Stopped")), ModelPauseOperation("Object"),
      ModelUnpauseOperation("Object"), ModelRestartOperation("Object"), ModelRetryOperation("Object"))
    // Every probe gets a fresh workflow, so no operation affects another's result; "Aborted after
    // a pause" is paused first, then aborted.
    def inState(state: String): IDravivoObject = {
      val workflow = app.callWorkflow(if (state == "Completed") "Quick" else if (state == "Failed") "Check" else "Approval", app.order("Approved" -> false))
      app.runQueues()
      if (state.startsWith("Paused") || state == "Aborted after a pause") operate(app, pause, workflow)
      if (state.startsWith("Aborted")) operate(app, abort, workflow)
      workflow
    }
    val operations = Seq("abort" -> abort, "pause" -> pause, "unpause" -> unpause, "restart" -> restart, "retry" -> retry)
    // An operation counts as allowed when running it on a fresh workflow in that state does not
    // throw.
    val allowed = Seq("InProgress", "Paused", "Completed", "Aborted", "Aborted after a pause", "Failed").map(state => state ->
      operations.collect { case (name, operation) if Try(operate(app, operation, inState(state))).isSuccess => name }.mkString(" "))
    // A workflow aborted while paused accepts nothing, not even the restart a plain Aborted one
    // accepts.
    assertEquals(Seq("InProgress" -> "abort pause restart", "Paused" -> "abort unpause", "Completed" -> "", "Aborted" -> "restart",
      "Aborted after a pause" -> "", "Failed" -> "abort restart retry"), allowed)
  }

  /**
   * Builds <child>Parent with one synchronous call activity that maps the child's Order parameter
   * to the parent's own context.
   */
  private def parentOf(child: String): ModelWorkflow = workflow(s"${child}Parent", ModelCallWorkflowActivity(id("Call"), "Call", s"App.$child",
    Seq(ModelMicroflowCallParameterMapping(s"App.$child.Order", "$WorkflowContext")), executeAsync = false))()
}
