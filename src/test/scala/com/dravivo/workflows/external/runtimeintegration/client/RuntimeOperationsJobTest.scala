/*
 * Drives the four client runtime operation executors with JSON shaped as the client sends it,
 * against one fixture holding an Approval workflow whose Review task has Approve and Reject
 * outcomes. Each test checks the executor's Left(200) result or exception, the client feedback and
 * the stored objects, including the client changes that are committed along with the operation.
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.action.User
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.feedback.{LoginFeedback, OpenFormFeedback, TextMessageFeedback}
import com.dravivo.webui.internal.{PageModel, WebUIImpl}
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The client runtime operations, each through its executor component with the JSON the client sends. */
class RuntimeOperationsJobTest {
  private val app = new WorkflowFixture(Seq(workflow("Approval", userTask("Review", outcome("Approve"), outcome("Reject"))())()))
  /**
   * All four executors share the fixture's component, so they see the same stored objects.
   */
  private val (call, openWorkflow, openTask, setOutcome) = (new CallWorkflowRuntimeOperationExecutor(app.component),
    new OpenWorkflowRuntimeOperationExecutor(app.component), new OpenUserTaskRuntimeOperationExecutor(app.component),
    new SetTaskOutcomeRuntimeOperationExecutor(app.component))

  /** Sends the operation for the object with this id, with the objects the client changed ({"guid": …, "changes": …}, …). */
  private def send(executor: ExternalRuntimeOperationExecutor, client: ClientContext, id: Long, constants: (String, String)*)(changed: String*) =
    // The id goes in as a string guid, the constants become the operation's settings, and the last
    // map is left empty.
    executor(client, new JSONObject(s"""{"guid": "$id", "objects": [${changed.mkString(",")}]}"""), ModelRuntimeOperation(constants.toMap), Map.empty)

  /**
   * A client change setting the order's Number; here the guid is a JSON number.
   */
  private def number(order: IDravivoObject, value: String) = s"""{"guid": ${order.getId.toLong}, "changes": {"Number": "$value"}}"""

  private def workflowsOf(order: IDravivoObject) = app.find("System.Workflow", s"ObjectId = ${order.getId.toLong}")

  @Test
  def callWorkflowCommitsTheClientsChangesWithTheStartAndChecksWhoMayStart(): Unit = {
    val alice = app.core.createClientContext(app.user("Alice"))
    val order = app.order()
    // Starting commits the client's change, so the order's Number becomes Z-9.
    assertEquals(Left(200), send(call, alice, order.getId.toLong, "WorkflowName" -> "App.Approval")(number(order, "Z-9")))
    assertEquals((1, "Z-9"), (workflowsOf(order).size, app.value[String](order, "Number")))

    app.component.workflowActions.lockWorkflowDefinition(app.system, "App.Approval", false)
    // With the definition locked the start fails, and the Y-8 change is not committed either.
    assertThrows(classOf[UserException], () => send(call, alice, order.getId.toLong, "WorkflowName" -> "App.Approval")(number(order, "Y-8")))
    assertEquals((1, "Z-9"), (workflowsOf(order).size, app.value[String](order, "Number")))

    // With guest login enabled an anonymous caller gets a login prompt and Left(200) instead of a
    // start, as the count below confirms.
    app.core.getConfiguration.setEnableGuestLogin(true)
    val guest = app.core.createClientContext(new User("Guest", null, anonymous = true))
    assertEquals(Left(200), send(call, guest, order.getId.toLong, "WorkflowName" -> "App.Approval")())
    assertTrue(guest.feedback.head.isInstanceOf[LoginFeedback])
    val clerk = app.core.createClientContext(new User("Clerk", app.user("Clerk").userObjectId, roles = Set("App.Clerk")))
    // A user whose only role is App.Clerk is refused with a security error.
    val refused = assertThrows(classOf[UserException], () => send(call, clerk, order.getId.toLong, "WorkflowName" -> "App.Approval")())
    assertEquals((UserException.ExceptionCategory.Security, "Executing action failed for security reasons: 'App.Approval'."), (refused.category, refused.getMessage))
    assertEquals(1, workflowsOf(order).size)
  }

  @Test
  def aWorkflowPageAndATaskPageOpenAndTheTaskGetsItsOutcome(): Unit = {
    // Registers the pages so the open operations can find them.
    Seq("App.Admin", "App.TaskPage").foreach(page => WebUIImpl.getInstance().registerPage(new PageModel(page)))
    val (alice, bob) = (app.user("Alice"), app.user("Bob"))
    val order = app.order()
    val workflow = app.callWorkflow("Approval", order)
    app.runQueues()
    val client = app.core.createClientContext(alice)
    // The parameter name Workflow becomes the page parameter $Workflow, as checked below.
    send(openWorkflow, client, workflow.getId.toLong, "PageName" -> "App.Admin", "ParameterName" -> "Workflow", "Location" -> "popup")()
    val Seq(task) = app.tasks(workflow)
    // AssignOnOpen makes the opening user the assignee, so another user is then refused.
    assertEquals(Left(200), send(openTask, client, task.getId.toLong, "AssignOnOpen" -> "true", "OpenWhenAssigned" -> "false")())
    // Feedback comes in call order: the admin page, then the task page.
    val Seq(adminPage: OpenFormFeedback, taskPage: OpenFormFeedback) = client.feedback
    assertEquals(("pages/App/Admin", Some(workflow.getId)), (adminPage.pagePath, adminPage.pageParameters("$Workflow")))
    assertEquals(("pages/App/TaskPage", Some(task.getId)), (taskPage.pagePath, taskPage.pageParameters("$pageParameter")))
    assertEquals(alice.userObjectId, app.value[Any](task, "System.WorkflowUserTask_Assignee"))
    assertThrows(classOf[UserException], () => send(openTask, app.core.createClientContext(bob), task.getId.toLong, "AssignOnOpen" -> "true", "OpenWhenAssigned" -> "false")())

    // Setting the outcome also commits the client's change to the order.
    assertEquals(Left(200), send(setOutcome, client, task.getId.toLong, "Outcome" -> "Approve")(number(order, "Z-9")))
    app.runQueues()
    assertEquals(("Completed", "Z-9"), (app.state(workflow), app.value[String](order, "Number")))
  }

  @Test
  def anObjectIdThatDoesNotExistIsShownAsAnError(): Unit = {
    // For each executor an unknown id throws a UserException whose message is also shown to the
    // client as text feedback.
    Seq(openWorkflow -> Seq("PageName" -> "App.Admin", "ParameterName" -> "Workflow", "Location" -> "popup") -> "The workflow could not be found.",
      openTask -> Seq("AssignOnOpen" -> "true", "OpenWhenAssigned" -> "false") -> "This task does not exist.",
      setOutcome -> Seq("Outcome" -> "Approve") -> "This task cannot be completed.").foreach { case ((executor, constants), message) =>
      val client = app.core.createClientContext(app.user("Alice"))
      assertEquals(message, assertThrows(classOf[UserException], () => send(executor, client, 999999, constants: _*)()).getMessage)
      assertEquals(Seq(message), client.feedback.map(_.asInstanceOf[TextMessageFeedback].getMessageContent))
    }
    val client = app.core.createClientContext(app.user("Alice"))
    // Starting on an unknown object throws a runtime exception instead and marks the request
    // invalid.
    assertThrows(classOf[DravivoRuntimeException], () => send(call, client, 999999, "WorkflowName" -> "App.Approval")())
    assertTrue(client.runtimeRequest.get.isInvalid)
  }
}
