/*
 * Uses the public Java API from PublicWorkflows against the fixture: Started instantiates the
 * first workflow as a user and runs the queues, and workflow reads the instance again after
 * running them. Tests cover inspecting and changing the context, state operations, opening pages,
 * jumps and notifications, completing user tasks, and retrying a failed instance.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.{PageModel, WebUIImpl}
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.WorkflowState._
import com.dravivo.workflows.model.workflows._
import com.dravivo.workflows.{UserTaskCompletionType, Workflow, WorkflowActivityType, WorkflowFixture}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The public Java API as a caller gets it from the PublicWorkflows component. */
class PublicWorkflowsJobTest {
  private val review = userTask("Review", outcome("Approve"), outcome("Reject"))()
  private val waitForSignal = ModelWaitForNotificationActivity(id("Wait"), "Wait", "Wait")
  /**
   * Review then a wait for notification, with an admin page shown in content.
   */
  private val approval = workflow("Approval", review, waitForSignal)(adminPage = Some(ModelPageReference("App.Admin", Nil, ModelFormLocation.CONTENT)))

  /**
   * The instance is started through the API in a user context; tests that open pages create their
   * own client context.
   */
  private class Started(workflows: ModelWorkflow*) extends WorkflowFixture(workflows) {
    val api = new PublicWorkflows(component)
    val alice = user("Alice")
    val context: IContext = core.createUserContext(alice)
    val firstOrder = order()
    val started: Workflow = api.instantiate(context, workflows.head.qualifiedName, firstOrder)
    runQueues()

    /** The workflow as stored now, after the queues ran. */
    def workflow: Workflow = {
      // Running the queues first lets the last operation take effect, and each call builds a fresh
      // view.
      runQueues()
      api.getWorkflow(context, reload(started.getDravivoObject))
    }
  }

  @Test
  def aWorkflowIsStartedInspectedAndGivenOtherData(): Unit = {
    val app = new Started(approval)
    assertEquals(IN_PROGRESS, app.started.state())
    val workflow = app.workflow
    val Seq(current) = workflow.getCurrentActivities.asScala.toSeq
    assertEquals(("Review", WorkflowActivityType.USER_TASK, true, true), (current.getCaption, current.getType, workflow.canRestart, workflow.canContinue))
    // The current activity's user task is the only task stored for the instance.
    assertEquals(app.tasks(app.started.getDravivoObject).map(_.getId), Seq(current.getUserTask.get.getDravivoObject.getId))
    assertFalse(current.getSubWorkflow.isPresent)
    assertEquals(app.firstOrder.getId, workflow.getWorkflowContext.getId)

    val other = app.order("Number" -> "B-2")
    workflow.setWorkflowContext(other)
    // Re-reading the workflow shows the new context object.
    assertEquals(other.getId, app.workflow.getWorkflowContext.getId)
  }

  @Test
  def operationsOnAWorkflowChangeItsStateAndOpenItsPage(): Unit = {
    val app = new Started(approval)
    app.workflow.pause()
    assertEquals(PAUSED, app.workflow.state())
    app.workflow.unpause()
    assertEquals(IN_PROGRESS, app.workflow.state())
    val Seq(firstTask) = app.tasks(app.started.getDravivoObject)
    app.workflow.restart()
    assertEquals(IN_PROGRESS, app.workflow.state())
    // Restarting replaces the open task with a new task object.
    assertNotEquals(firstTask.getId, app.tasks(app.started.getDravivoObject).head.getId)

    // Locking with true pauses running instances and blocks new ones until the definition is
    // unlocked.
    app.workflow.lockDefinition(true)
    assertEquals(PAUSED, app.workflow.state())
    assertThrows(classOf[UserException], () => app.api.instantiate(app.context, "App.Approval", app.firstOrder))
    app.api.unlockWorkflowDefinition(app.context, "App.Approval", true)
    assertEquals(IN_PROGRESS, app.workflow.state())

    // Putting Prepare before Review makes the running instance incompatible; markAsResolved brings
    // it back to InProgress.
    app.reloadModel(approval.copy(flow = flow(userTask("Prepare", outcome("Done"))(), review, waitForSignal)))
    assertEquals(INCOMPATIBLE, app.workflow.state())
    app.workflow.markAsResolved()
    assertEquals(IN_PROGRESS, app.workflow.state())
    app.workflow.abort("No longer needed")
    // The abort reason is stored on the instance.
    assertEquals((ABORTED, "No longer needed"), (app.workflow.state(), app.value[String](app.started.getDravivoObject, "Reason")))

    WebUIImpl.getInstance().registerPage(new PageModel("App.Admin"))
    val client = app.core.createClientContext(app.alice)
    // Opening the page through a client context sends the instance as $pageParameter; the user
    // context of app.workflow is refused.
    app.api.getWorkflow(client, app.started.getDravivoObject).openPage()
    val Seq(page: OpenFormFeedback) = client.feedback
    assertEquals(("pages/App/Admin", Some(app.started.getDravivoObject.getId)), (page.pagePath, page.pageParameters("$pageParameter")))
    val error = assertThrows(classOf[DravivoRuntimeException], () => app.workflow.openPage())
    assertEquals("Client context is needed for opening a workflow page via API", error.getMessage)
  }

  @Test
  def aCurrentActivityJumpsAndTheWaitingActivityIsNotified(): Unit = {
    val app = new Started(approval)
    val options = app.workflow.getJumpToOptions
    val Seq(current) = options.getCurrentActivities.asScala.toSeq
    val targets = current.getApplicableTargets.asScala.toSeq
    // Review itself is not a target; index 1 is the Wait activity.
    assertEquals(Seq("Start", "Wait", "End"), targets.map(_.getCaption))
    options.prepareJumpTo().jumpActivityTo(current, targets(1)).applyJumpTo()

    val Seq(waiting) = app.workflow.getCurrentActivities.asScala.toSeq
    assertEquals(WorkflowActivityType.WAIT_FOR_NOTIFICATION, waiting.getType)
    // Wait is the last activity, so notifying it completes the instance.
    assertTrue(waiting.notifyActivity())
    assertEquals(COMPLETED, app.workflow.state())
  }

  @Test
  def theAssigneeOpensAndCompletesItsUserTask(): Unit = {
    val app = new Started(approval)
    WebUIImpl.getInstance().registerPage(new PageModel("App.TaskPage"))
    val client = app.core.createClientContext(app.alice)
    val Seq(taskObject) = app.tasks(app.started.getDravivoObject)
    // A client context lets the task open its page; the same task read with a user context cannot.
    val task = app.api.getUserTask(client, taskObject)
    assertEquals(app.started.getDravivoObject.getId, task.getWorkflow.getDravivoObject.getId)
    assertEquals(UserTaskCompletionType.SINGLE, task.getCompletionType)
    task.openPage()
    val Seq(page: OpenFormFeedback) = client.feedback
    assertEquals(("pages/App/TaskPage", Some(taskObject.getId)), (page.pagePath, page.pageParameters("$pageParameter")))
    assertThrows(classOf[DravivoRuntimeException], () => app.api.getUserTask(app.context, taskObject).openPage())

    val bob = app.core.createUserContext(app.user("Bob"))
    // Completing needs the user the task is assigned to.
    val refused = assertThrows(classOf[DravivoRuntimeException], () => app.api.getUserTask(bob, taskObject).complete("Approve"))
    assertEquals("This task is not assigned to you.", refused.getMessage)
    task.complete("Approve")
    // The completed Review moves the instance on to Wait.
    assertEquals("Wait", app.workflow.getCurrentActivities.asScala.head.getCaption)
  }

  @Test
  def aFailedWorkflowIsRetriedAfterItsSubWorkflowCompleted(): Unit = {
    // The microflow reads this flag on each call, so Check fails first and succeeds on retry.
    var checkFails = true
    // Parent calls Child synchronously with the order mapped to its parameter, then runs Check;
    // Child holds the Review task.
    val app = new Started(
      workflow("Parent", ModelCallWorkflowActivity(id("Sub"), "Sub", "App.Child", Seq(ModelMicroflowCallParameterMapping("App.Child.Order", "$WorkflowContext")), executeAsync = false),
        ModelCallMicroflowTask(id("Check"), "Check", "App.Check", Nil, Seq(ModelVoidConditionOutcome(id("Checked"), flow()))))(),
      workflow("Child", review)())
    app.core.registerMicroflow("App.Check", (_, _) => if (checkFails) throw new IllegalStateException("Check is down"))
    val Seq(call) = app.workflow.getCurrentActivities.asScala.toSeq
    assertEquals(WorkflowActivityType.CALL_WORKFLOW, call.getType)
    // A call-workflow activity cannot be notified.
    assertEquals("Activity type CALL_WORKFLOW can't be notified!", assertThrows(classOf[DravivoRuntimeException], () => call.notifyActivity()).getMessage)
    val child = call.getSubWorkflow.get
    app.api.getUserTask(app.context, app.tasks(child.getDravivoObject).head).complete("Approve")
    // Completing the child's task completes Child, and Parent then fails in Check.
    assertEquals((FAILED, COMPLETED), (app.workflow.state(), app.api.getWorkflow(app.context, app.reload(child.getDravivoObject)).state()))

    checkFails = false
    // Retry runs Check again, now passing, which completes Parent.
    app.workflow.retry()
    assertEquals(COMPLETED, app.workflow.state())
  }
}
