/*
 * Checks routing rules of workflow activities by building small models with the shared fixture,
 * starting each on an order object, running the queues and comparing the user tasks left open,
 * which taskNames renders as name, order and state. Three rules are covered: the flow a microflow
 * result selects, when a parallel merge continues, and which targets a jump offers. The helpers
 * imported from ActivitiesJobTest complete tasks and read and apply jump options.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The rules the activities rest on: which flow a result selects, when a merge goes on, where a jump may go. */
class ActivityRulesTest {
  import ActivitiesJobTest._

  /**
   * Gives each branch an outcome id of the split name plus its index, so split("Outer", a, b)
   * yields outcomes Outer0 and Outer1.
   */
  private def split(name: String, branches: ModelFlow*) =
    ModelParallelSplitActivity(id(name), name, branches.zipWithIndex.map { case (f, i) => ModelParallelSplitOutcome(id(s"$name$i"), f) })

  @Test
  def aMicroflowResultSelectsTheFlowOfItsEnumerationValueEmptyOrVoid(): Unit = {
    // One workflow per case, named after the case, whose only activity calls the microflow
    // App.<name> and routes on the outcomes given.
    def check(name: String, outcomes: ModelConditionOutcome*) = workflow(name, ModelCallMicroflowTask(id(s"$name-task"), "Check", s"App.$name", Nil, outcomes))()
    // An enumeration outcome whose flow holds a single user task, so the task that opens shows
    // which value was matched.
    def enum(value: String, task: String) = ModelEnumerationValueConditionOutcome(id(s"$task-flow"), value, flow(userTask(task)()))
    // The outcome with the empty value catches a null result, as the Empty case shows by reaching
    // Triage.
    val priority = Seq(enum("App.Priority.High", "Rush"), enum("App.Priority.Low", "Later"), enum("", "Triage"))
    val models = Seq(check("Low", priority: _*), check("Empty", priority: _*),
      check("Void", ModelVoidConditionOutcome(id("void"), flow(userTask("Anyway")()))),
      check("Text", ModelBooleanConditionOutcome(id("true"), value = true, flow())))
    val app = new WorkflowFixture(models)
    app.user("Alice")
    // The result "Low" of enumeration App.Priority matches the outcome valued "App.Priority.Low",
    // so this instance reaches Later.
    app.core.registerMicroflow("App.Low", (_, _) => "Low", "App.Priority")
    app.core.registerMicroflow("App.Empty", (_, _) => null, "App.Priority")
    app.core.registerMicroflow("App.Void", (_, _) => ())
    // A string result meets a boolean outcome here, so the instance fails rather than picking a
    // flow.
    app.core.registerMicroflow("App.Text", (_, _) => "yes")
    // The instances come back in the order of the models, which the destructuring relies on.
    val Seq(low, empty, void, text) = models.map(m => app.callWorkflow(m.title, app.order()))
    app.runQueues()
    assertEquals(Seq("Later A-1:InProgress"), taskNames(app, low))
    assertEquals(Seq("Triage A-1:InProgress"), taskNames(app, empty))
    assertEquals(Seq("Anyway A-1:InProgress"), taskNames(app, void))
    assertEquals("Failed", app.state(text))
    // The reason is passed as the failure message so a mismatch shows the actual text.
    assertTrue(app.value[String](text, "Reason").contains("Unexpected type of condition."), app.value[String](text, "Reason"))
  }

  @Test
  def aMergeWaitsForNestedBranchesAndAnEmptyBranchReachesItAtOnce(): Unit = {
    // The outer split has the inner split in its first branch and an empty second branch; Close
    // opens only once Pack and Bill are both done, since the empty branch is at the outer merge
    // from the start.
    val nested = split("Outer", flow(split("Inner", flow(userTask("Pack", outcome("Done"))()), flow(userTask("Bill", outcome("Done"))()))), flow())
    val app = new WorkflowFixture(Seq(workflow("Nested", nested, userTask("Close")())()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Nested", app.order())
    app.runQueues()
    complete(app, wf, "Pack", "Done", alice)
    // With Pack done, the inner merge still waits on Bill, so nothing further opens.
    assertEquals(Seq("Bill A-1:InProgress"), taskNames(app, wf))
    complete(app, wf, "Bill", "Done", alice)
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, wf))
  }

  @Test
  def aJumpOffersASplitWholeFromOutsideAndOnlyItsOwnBranchFromInside(): Unit = {
    // Routes on the order's Approved attribute: true leads to Yes, false to an empty flow.
    val decide = ModelExclusiveSplitActivity(id("Decide"), "Decide", "$WorkflowContext/Approved",
      Seq(ModelBooleanConditionOutcome(id("yes"), value = true, flow(userTask("Yes", outcome("Done"))())), ModelBooleanConditionOutcome(id("no"), value = false, flow())))
    val parallel = split("Split", flow(userTask("Pack", outcome("Done"))(), userTask("Label", outcome("Done"))()), flow(userTask("Bill", outcome("Done"))()))
    val app = new WorkflowFixture(Seq(workflow("Targets", userTask("Review", outcome("Done"))(), parallel, decide, userTask("Close", outcome("Done"))())()))
    val alice = app.user("Alice")
    val wf = app.callWorkflow("Targets", app.order("Approved" -> false))
    app.runQueues()
    // From Review, outside every split, Pack, Label and Bill are not offered while the parallel
    // split itself is; Review is not among its own targets.
    assertEquals(Seq("Review" -> Seq("Start", "Split", "Decide", "Yes", "Close", "End")), options(app, jumpToDetails(app, wf)))
    complete(app, wf, "Review", "Done", alice)
    val inBranches = jumpToDetails(app, wf)
    // Inside the split, Pack may go to Label or to the end of its own branch, and Bill, the last
    // task of its branch, only to its branch end.
    assertEquals(Seq("Pack" -> Seq("Label", "End of branch 1 of Split"), "Bill" -> Seq("End of branch 2 of Split")), options(app, inBranches))

    // A branch that jumped to its end has reached the merge.
    applyJump(app, inBranches, "Pack", "End of branch 1 of Split")
    // The jump takes effect only once the queues run.
    app.runQueues()
    complete(app, wf, "Bill", "Done", alice)
    // Both branches have now reached the merge, and Approved false skips Yes, so the flow goes
    // straight to Close.
    assertEquals(Seq("Close A-1:InProgress"), taskNames(app, wf))
  }
}
