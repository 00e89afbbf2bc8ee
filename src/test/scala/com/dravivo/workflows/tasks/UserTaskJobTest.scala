/*
 * Drives workflows with user tasks through a WorkflowFixture and checks how each task gets its
 * name, due date, target users, assignee, state and state-change events. Every test starts its
 * workflows, then calls runQueues so the queued calls that create and advance tasks actually run.
 * Results are read back through the fixture, and failures are asserted by their exact messages.
 * The tests cover failed targeting that a retry repairs, opening a task's page from a client,
 * completing a task with an outcome, and multi-user votes.
 */
package com.dravivo.workflows.tasks

import java.util.Date

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

import com.dravivo.basis.action.User
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.{PageModel, WebUIImpl}
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.model.microflows.{ModelOpenUserTaskAction, ModelRetryOperation, ModelSetTaskOutcomeAction, ModelWorkflowOperationAction}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Jobs 33, 8, 9 and 34: user tasks from targeting to completion, run as the host runs them. */
class UserTaskJobTest {
  /**
   * The parameter is named "<microflow>.Task" and bound to "$CurrentTask", so each registered
   * handler can read the task as p("Task").
   */
  private def event(microflow: String) =
    ModelMicroflowBasedEvent(microflow, Seq(ModelMicroflowCallParameterMapping(s"$microflow.Task", "$CurrentTask")))

  /**
   * Targets users by calling App.Targets with the workflow's order; what App.Targets returns
   * depends on the test.
   */
  private val byMicroflow = ModelMicroflowBasedUserSource("App.Targets", Seq(ModelMicroflowCallParameterMapping("App.Targets.Order", "$WorkflowContext")))

  /**
   * Target users are a list association on the task, turned into a Scala Seq so they can be
   * compared to the expected ids.
   */
  private def targets(app: WorkflowFixture, task: IDravivoObject) =
    app.value[java.util.List[IDravivoIdentifier]](task, "System.WorkflowUserTask_TargetUsers").asScala.toSeq

  private def assignee(app: WorkflowFixture, task: IDravivoObject) = app.value[IDravivoIdentifier](task, "System.WorkflowUserTask_Assignee")

  /**
   * The action is by-name, so it runs only inside assertThrows; the exception's message is
   * returned for the caller to compare.
   */
  private def error(action: => Any) = assertThrows(classOf[DravivoRuntimeException], () => action).getMessage

  @Test
  def aUserTaskIsNamedTargetedAssignedAnnouncedAndPutInProgress(): Unit = {
    val app = new WorkflowFixture(Seq(
      workflow("All", userTask("Check", outcome("Done"))(dueDate = Some("$WorkflowContext/Due")))(),
      workflow("Named", userTask("Check", outcome("Done"))(users = ModelXPathBasedUserSource("[Name = $WorkflowContext/Number]"),
        onCreated = event("App.Created")))().copy(usertaskOnStateChangeEvent = Some(event("App.Changed"))),
      workflow("Picked", userTask("Check", outcome("Done"))(users = byMicroflow, autoAssign = false))()),
      ModelWorkflowsProjectSettingsPart(Employee, None, Some(event("App.DefaultChanged"))))
    // Collects (microflow name, task id) pairs in call order, so the assertions can check which
    // event fired for which task and in what order.
    val calls = ListBuffer.empty[(String, IDravivoIdentifier)]
    Seq("App.Created", "App.Changed", "App.DefaultChanged").foreach(name => app.core.registerMicroflow(name, (_, p) => { calls += name -> p("Task").asInstanceOf[IDravivoObject].getId; () }))
    val (ann, bob) = (app.user("Ann"), app.user("Bob"))
    // The order's Number picks the return shape: "one" gives a single user object, "list" gives a
    // list of user objects, and anything else gives a list of bare identifiers. The user source
    // must accept all three.
    app.core.registerMicroflow("App.Targets", (context, p) => p("Order").asInstanceOf[IDravivoObject].getValue[String](context, "Number") match {
      case "one" => app.core.retrieveId(context, bob.userObjectId)
      case "list" => java.util.List.of(app.core.retrieveId(context, ann.userObjectId), app.core.retrieveId(context, bob.userObjectId))
      case _ => java.util.List.of(ann.userObjectId, bob.userObjectId)
    })
    // One day after the epoch; any fixed Date works, as long as the task's DueDate comes back as
    // the same value.
    val due = new Date(86400000L)
    val Seq(all, named, one, list, set) = Seq("All" -> app.order("Number" -> "A-7", "Due" -> due), "Named" -> app.order("Number" -> "Bob"),
      "Picked" -> app.order("Number" -> "one"), "Picked" -> app.order("Number" -> "list"), "Picked" -> app.order("Number" -> "set"))
      .map { case (name, order) => app.callWorkflow(name, order) }
    app.runQueues()

    val Seq(allTask, namedTask, oneTask, listTask, setTask) = Seq(all, named, one, list, set).map(app.tasks(_).head)
    assertEquals(Seq("Check A-7", "Please Check", due, "InProgress"), Seq("Name", "Description", "DueDate", "State").map(app.value[Any](allTask, _)))
    // "All" has no user source, so both users are targeted. "Named" matches Name = "Bob". The
    // three "Picked" orders check the three return shapes of App.Targets.
    assertEquals(Seq(Seq(ann, bob), Seq(bob), Seq(bob), Seq(ann, bob), Seq(ann, bob)).map(_.map(_.userObjectId)),
      Seq(allTask, namedTask, oneTask, listTask, setTask).map(targets(app, _)))
    // Only "Named" is assigned, because it has exactly one target. "one" also has one target, but
    // autoAssign = false leaves it unassigned.
    assertEquals(Seq(null, bob.userObjectId, null), Seq(allTask, namedTask, oneTask).map(assignee(app, _)))
    assertEquals(Seq("InProgress", "InProgress"), Seq(namedTask, setTask).map(app.state))
    // The filter drops the DefaultChanged calls of the three "Picked" tasks. "All" gets only the
    // project-wide event. "Named" gets its own Created and then Changed events, and never the
    // project default.
    assertEquals(Seq("App.DefaultChanged" -> allTask.getId, "App.Created" -> namedTask.getId, "App.Changed" -> namedTask.getId),
      calls.filter(call => Seq(allTask.getId, namedTask.getId).contains(call._2)).toSeq)
  }

  @Test
  def aTaskThatTargetsNobodyFailsItsWorkflowUntilRetried(): Unit = {
    val app = new WorkflowFixture(Seq(workflow("Named", userTask("Check", outcome("Done"))(users = ModelXPathBasedUserSource("[Name = 'Zed']")))(),
      workflow("Picked", userTask("Check", outcome("Done"))(users = byMicroflow))()))
    val ann = app.user("Ann")
    // The handler closes over this var, so each call returns whatever list it holds at that
    // moment; the first run gets the empty list.
    var picked: java.util.List[IDravivoIdentifier] = java.util.List.of()
    app.core.registerMicroflow("App.Targets", (_, _) => picked)
    val Seq(named, byMf) = Seq("Named", "Picked").map(app.callWorkflow(_, app.order()))
    app.runQueues()
    // A task that targets nobody fails the task and its workflow alike. The reason text depends on
    // whether XPath or a microflow did the targeting.
    assertEquals(Seq(("Failed", "Failed", "No users match the specified constraint."), ("Failed", "Failed", "No users returned by user targeting microflow.")),
      Seq(named, byMf).map(wf => (app.state(wf), app.state(app.tasks(wf).head), app.value[String](wf, "Reason"))))

    picked = java.util.List.of(ann.userObjectId)
    app.run(ModelWorkflowOperationAction(ModelRetryOperation("Object")), app.reload(byMf))
    app.runQueues()
    // The retry leaves exactly one task on the workflow. With Ann as its only target, it is
    // auto-assigned to her.
    val Seq(task) = app.tasks(byMf)
    assertEquals(("InProgress", "InProgress", ann.userObjectId), (app.state(byMf), app.state(task), assignee(app, task)))
  }

  @Test
  def openingAUserTaskShowsItsPageToAClientAndMayAssignTheOpener(): Unit = {
    WebUIImpl.getInstance().registerPage(new PageModel("App.CheckPage", 600, 400))
    val page = ModelPageReference("App.CheckPage", Seq(ModelPageParameterMapping("App.CheckPage.Order", "$WorkflowContext"),
      ModelPageParameterMapping("App.CheckPage.Task", "$CurrentTask")), ModelFormLocation.MODALPOPUP)
    val app = new WorkflowFixture(Seq(workflow("Review", userTask("Check", outcome("Done"))(page = page))()))
    val (ann, bob) = (app.user("Ann"), app.user("Bob"))
    val order = app.order()
    val instance = app.callWorkflow("Review", order)
    app.runQueues()
    val Seq(task) = app.tasks(instance)
    // A client context collects feedback, so the returned list shows what a browser would be told
    // to open.
    def open(user: User, openWhenAssigned: Boolean) = {
      val client = app.core.createClientContext(user)
      app.run(ModelOpenUserTaskAction("Object", assignOnOpen = true, openWhenAssigned), task, client)
      client.feedback
    }

    // Run in a plain user context with no client request, assignOnOpen assigns nobody.
    app.run(ModelOpenUserTaskAction("Object", assignOnOpen = true, openWhenAssigned = false), task, app.core.createUserContext(ann))
    assertNull(assignee(app, task))
    val Seq(opened: OpenFormFeedback) = open(ann, openWhenAssigned = false)
    // Parameter keys are the last segment of each page parameter's name with "$" in front. The
    // width comes from the registered 600 by 400 page.
    assertEquals(("pages/App/CheckPage", FormTarget.MODAL, Map("$Order" -> Some(order.getId), "$Task" -> Some(task.getId)), Some(600)),
      (opened.pagePath, opened.target, opened.pageParameters, opened.popupWidth))
    assertEquals(ann.userObjectId, assignee(app, task))
    assertEquals("This task is assigned to someone else.", error(open(bob, openWhenAssigned = false)))
    // With openWhenAssigned, Bob still gets the page, but the assignee stays Ann.
    assertEquals(1, open(bob, openWhenAssigned = true).size)
    assertEquals(ann.userObjectId, assignee(app, task))
  }

  @Test
  def theAssigneesOutcomeCompletesTheTaskAndTheWorkflowFollowsIt(): Unit = {
    val app = new WorkflowFixture(Seq(workflow("Review", userTask("Check", outcome("Approve", userTask("Ship", outcome("Done"))()), outcome("Reject"))(
      users = ModelXPathBasedUserSource("[Name = 'Ann']")))()))
    val (ann, bob) = (app.user("Ann"), app.user("Bob"))
    val instance = app.callWorkflow("Review", app.order())
    app.runQueues()
    val Seq(task) = app.tasks(instance)

    assertEquals("This task is not assigned to you.", error(app.setOutcome(task, "Approve", bob)))
    assertEquals("Invalid outcome 'Maybe' for this user task.", error(app.setOutcome(task, "Maybe", ann)))
    // Both the system context and an anonymous guest are refused, even though Ann's assignment is
    // the only one.
    Seq(app.system, app.core.createUserContext(new User("Guest", null, anonymous = true))).foreach(context =>
      assertEquals("A user task can only be completed by a named user.", error(app.run(ModelSetTaskOutcomeAction("Object", "Approve"), task, context))))
    app.setOutcome(task, "Approve", ann)
    assertEquals(("Completed", "Approve"), (app.state(task), app.value[String](task, "Outcome")))
    val Seq(check) = app.find("System.WorkflowActivity", "Caption = 'Check'")
    // Completing the task also records the outcome and the acting user on the workflow activity
    // whose caption is Check.
    assertEquals(("Approve", ann.userObjectId), (app.value[String](check, "Outcome"), app.value[IDravivoIdentifier](check, "System.WorkflowActivity_TaskActor")))
    // The following Ship task exists only after the queued calls run, not when the outcome is set.
    app.runQueues()
    assertEquals(Seq("Ship A-1"), app.tasks(instance).map(app.value[String](_, "Name")))
  }

  @Test
  def votesCompleteAMultiUserTaskOnceTheCriteriaDecide(): Unit = {
    val escalate = outcome("Escalate", userTask("Escalation", outcome("Done"))())
    // Every targeted user must give input. Consensus criteria complete the task with Escalate once
    // the votes can no longer agree.
    val app = new WorkflowFixture(Seq(workflow("Vote", userTask("Vote", outcome("Approve"), outcome("Reject"), escalate)(
      completion = ModelMultiInputCompletion(ModelAllUserInput(), ModelConsensusCompletionCriteria(escalate))))()))
    val Seq(ann, bob, _) = Seq("Ann", "Bob", "Cid").map(app.user)
    val instance = app.callWorkflow("Vote", app.order())
    app.runQueues()
    val Seq(task) = app.tasks(instance)

    app.setOutcome(task, "Approve", ann)
    // Bob and Cid have not voted yet, so the task stays open.
    assertEquals("InProgress", app.state(task))
    assertEquals("The user task has already been completed by the user", error(app.setOutcome(task, "Approve", ann)))
    app.setOutcome(task, "Reject", bob)
    // Approve and Reject now disagree, so consensus is impossible and the task completes with
    // Escalate without waiting for Cid's vote.
    assertEquals(("Completed", "Escalate"), (app.state(task), app.value[String](task, "Outcome")))
    app.runQueues()
    assertEquals(Seq("Escalation A-1"), app.tasks(instance).map(app.value[String](_, "Name")))
  }
}
