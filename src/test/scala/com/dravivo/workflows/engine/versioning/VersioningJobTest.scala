/*
 * Exercises model reloads: each Running starts one instance of App.F on an order, runs it to its
 * first wait, and changeTo reloads a changed App.F and returns the instance's state, reason and
 * restart and continue flags. Expected values are built by incompatible, which turns
 * VersionConflicts values into the reason text, or are the compatible tuple. Further cases check
 * the stored definition and version records, and continuing an incompatible instance on the newest
 * version.
 */
package com.dravivo.workflows.engine.versioning

import com.dravivo.basis.event.EventConstants.Guid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.WorkflowFixture
import com.dravivo.workflows.WorkflowFixture._
import com.dravivo.workflows.engine.versioning.VersionConflicts._
import com.dravivo.workflows.model.microflows.{ModelContinueOperation, ModelWorkflowOperationAction}
import com.dravivo.workflows.model.workflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Model reloads and what they do to the stored definitions and to running instances. */
class VersioningJobTest {
  /**
   * A user task with one outcome "<name> done" that goes on to the activities given, so task("A",
   * task("B")) makes B follow A.
   */
  private def task(name: String, next: ModelWorkflowActivity*) = userTask(name, outcome(s"$name done", next: _*))()

  /**
   * Outcome ids are the split name, a space and the branch index, such as "S 0" and "S 1".
   */
  private def split(name: String, branches: Seq[ModelWorkflowActivity]*) =
    ModelParallelSplitActivity(id(name), name, branches.zipWithIndex.map { case (branch, i) => ModelParallelSplitOutcome(id(s"$name $i"), flow(branch: _*)) })

  /**
   * Every user must vote, and the consensus criteria name Reject, which the completion test shows
   * being taken once votes disagree.
   */
  private val vote = userTask("Vote", outcome("Approve"), outcome("Reject"))(
    completion = ModelMultiInputCompletion(ModelAllUserInput(), ModelConsensusCompletionCriteria(outcome("Reject"))))

  /** An instance of workflow App.F, started by Alice (and the other users) and run as far as it goes. */
  private class Running(users: Seq[String], activities: ModelWorkflowActivity*) extends WorkflowFixture(Seq(workflow("F", activities: _*)())) {
    /**
     * Users are created in the order given and the first acts in complete; an empty list fails
     * this match.
     */
    val Seq(alice, _*) = users.map(user)
    val orderObject = order()
    val instance = callWorkflow("F", orderObject)
    // Running the queues in the constructor leaves the instance at its first task before any test
    // step.
    runQueues()

    def complete(task: String, outcome: String): Unit = {
      // Task names carry a suffix after the task name, hence the prefix match; get throws when no
      // open task matches.
      setOutcome(tasks(instance).find(value[String](_, "Name").startsWith(task)).get, outcome, alice)
      runQueues()
    }

    /**
     * Reloads the instance first so the continue action sees its current state.
     */
    def continue(): Unit = run(ModelWorkflowOperationAction(ModelContinueOperation("Object")), reload(instance))

    /** Reloads the model with App.F changed to these activities and gives the instance's state, reason and restart and continue flags. */
    def changeTo(activities: ModelWorkflowActivity*)(context: String = Order): (String, String, Boolean, Boolean) = {
      // The context entity defaults to Order; only a different entity, as Employee, changes it.
      reloadModel(workflow("F", activities: _*)().copy(parameter = ModelWorkflowParameter(context)))
      runQueues()
      (state(instance), value[String](instance, "Reason"), value[Boolean](instance, "CanBeRestarted"), value[Boolean](instance, "CanBeContinued"))
    }
  }

  private def running(activities: ModelWorkflowActivity*) = new Running(Seq("Alice"), activities: _*)

  /**
   * The conflicts enter the reason in the order given, so argument order matters for equality.
   */
  private def incompatible(conflicts: VersioningConflict*)(restart: Boolean, continue: Boolean) =
    ("Incompatible", s"The workflow can not be run due to the following conflicts: ${AnalysisResult(hasConflicts = true, conflicts.toList)}", restart, continue)

  /**
   * A compatible instance stays InProgress with no reason and may be both restarted and continued.
   */
  private val compatible = ("InProgress", null, true, true)

  @Test
  def aReloadStoresANewVersionMarksARemovedDefinitionObsoleteAndBringsItBack(): Unit = {
    val app = running(task("A"))
    // Both are defs so each use queries the stored records again.
    def definition = app.find("System.WorkflowDefinition", "Name = 'App.F'").head
    def versions = app.find("System.WorkflowVersion", s"System.WorkflowVersion_WorkflowDefinition = ${definition.getId.toLong}")
    val changed = workflow("F", task("A", task("B")))()
    app.reloadModel(changed)
    // The reload queues exactly one call, executing the running instance, before the queues run.
    assertEquals(Seq(("DravivoWorkflows-ExecuteWorkflow", app.instance.getId)), app.core.queuedCalls.map(call => (call.action, call.params.head)))
    val Seq(first, second) = versions
    // The definition's current version is the new one, and the new one points back to the first.
    assertEquals((second.getId, first.getId), (app.value[Any](definition, "System.WorkflowDefinition_CurrentWorkflowVersion"),
      app.value[Any](second, "System.WorkflowVersion_PreviousVersion")))
    app.runQueues()
    assertEquals("InProgress", app.state(app.instance))

    app.reloadModel()
    app.runQueues()
    // Reloading with no workflows removes App.F: the definition turns obsolete and the instance
    // incompatible, with neither restart nor continue allowed.
    assertEquals((true, "Incompatible", false, false), (app.value[Boolean](definition, "IsObsolete"), app.state(app.instance),
      app.value[Boolean](app.instance, "CanBeRestarted"), app.value[Boolean](app.instance, "CanBeContinued")))
    assertTrue(app.value[String](app.instance, "Reason").endsWith("[App.F])' is deleted."))

    app.reloadModel(changed)
    assertEquals(1, app.core.queuedCalls.size)
    app.runQueues()
    // Loading the same model again revives the definition and instance without storing a third
    // version.
    assertEquals((false, "InProgress", 2), (app.value[Boolean](definition, "IsObsolete"), app.state(app.instance), versions.size))
  }

  @Test
  def aCompatibleChangeIsTakenOnByARunningInstance(): Unit = {
    val app = running(task("A"))
    // Adding B after the current task A keeps the instance compatible.
    assertEquals(compatible, app.changeTo(task("A", task("B")))())
    app.complete("A", "A done")
    assertEquals(Seq("B A-1"), app.tasks(app.instance).map(app.value[String](_, "Name")))
  }

  @Test
  def aConflictMakesTheInstanceIncompatibleUntilItIsContinuedOnTheNewestVersion(): Unit = {
    val app = running(task("A"))
    // Continue is refused while the instance is InProgress.
    val notIncompatible = assertThrows(classOf[DravivoRuntimeException], () => app.continue())
    assertTrue(notIncompatible.getMessage.endsWith("[App.F]) in 'InProgress' state.'"))
    // Replacing the current task removes it, so restart stays possible but continue does not.
    assertEquals(incompatible(CurrentActivityRemoved)(restart = true, continue = false), app.changeTo(task("B"))())
    assertTrue(assertThrows(classOf[DravivoRuntimeException], () => app.continue()).getMessage.contains("Continue is not allowed"))

    // Putting B before the current A adds activities to the executed path, which still allows
    // continuing.
    assertEquals(incompatible(ActivitiesIntroducedInExecutedPath)(restart = true, continue = true), app.changeTo(task("B"), task("A"))())
    // Counting the events first limits the check to those sent by continue.
    val sent = app.runtime.sentEvents.size
    app.continue()
    // The client refreshes the continued workflow and its migrated user task.
    assertTrue(app.runtime.sentEvents.drop(sent).exists(_.properties.get(Guid).contains(app.tasks(app.instance).head.getId.toLong)))
    app.runQueues()
    assertEquals("InProgress", app.state(app.instance))
    // The continued instance runs the newest version, which ends after A, so completing A
    // completes it.
    app.complete("A", "A done")
    assertEquals("Completed", app.state(app.instance))
  }

  @Test
  def changesToTheExecutedPathConflict(): Unit = {
    // After A is done, moving it behind B puts an executed activity where it would run again.
    assertEquals(incompatible(ExecutedActivitiesMovedToReexecutablePosition)(restart = true, continue = true), {
      val app = running(task("A"), task("B"))
      app.complete("A", "A done")
      app.changeTo(task("B"), task("A"))()
    })
    // The chosen outcome Yes is renamed to Sure, so the path taken no longer exists.
    assertEquals(incompatible(SelectedOutcomeReplaced)(restart = true, continue = true), {
      val app = running(userTask("A", outcome("Yes", task("B")), outcome("No"))())
      app.complete("A", "Yes")
      app.changeTo(userTask("A", outcome("Sure", task("B")), outcome("No"))())()
    })
  }

  @Test
  def changesToParallelSplitsConflict(): Unit = {
    // Each case starts a fresh instance with L and R both open.
    val twoBranches = split("S", Seq(task("L")), Seq(task("R")))
    assertEquals(incompatible(CurrentActivityRemoved, ParallelBranchRemoved)(restart = true, continue = false),
      running(twoBranches).changeTo(split("S", Seq(task("L"))))())
    assertEquals(incompatible(ParallelBranchesIntroduced)(restart = true, continue = true),
      running(twoBranches).changeTo(split("S", Seq(task("L")), Seq(task("R")), Seq(task("X"))))())
    // Moving L before the split and putting X in its branch yields two conflicts, in this order.
    assertEquals(incompatible(CurrentActivityMovedOutOfBranch, ExecutedActivitiesMovedToReexecutablePosition)(restart = true, continue = false),
      running(twoBranches).changeTo(task("L"), split("S", Seq(task("X")), Seq(task("R"))))())
    // Wrapping the current L in a new split conflicts even though the split keeps L.
    assertEquals(incompatible(ParallelSplitIntroducedInExecutedPath)(restart = true, continue = false),
      running(task("L")).changeTo(split("S", Seq(task("L")), Seq(task("R"))))())
  }

  @Test
  def aReplacedContextEntityOrAMissingContextObjectConflicts(): Unit = {
    // A new context entity forbids both restart and continue.
    assertEquals(incompatible(ContextEntityReplaced)(restart = false, continue = false), running(task("A")).changeTo(task("A"), task("B"))(Employee))
    val app = running(task("A"))
    // Deletes the order the instance runs on, using the system context.
    app.core.delete(app.system, java.util.List.of(app.reload(app.orderObject)))
    assertEquals(incompatible(ContextObjectNotFound)(restart = false, continue = false), app.changeTo(task("A"), task("B"))())
  }

  @Test
  def aChangedMultiUserTaskConflictsWhenItsVotesNoLongerFit(): Unit = {
    // Task Next gives each change a new version: the version hash does not cover completion criteria.
    def voted(changed: ModelUserTask) = {
      // With two voters the task stays open after the first Approve, so the change meets a
      // half-voted task.
      val app = new Running(Seq("Alice", "Bob"), vote)
      app.complete("Vote", "Approve")
      app.changeTo(changed, task("Next"))()
    }
    def criteria(criteria: ModelCompletionCriteria) = vote.copy(userTaskCompletion = ModelMultiInputCompletion(ModelAllUserInput(), criteria))
    // Adding an outcome to the open task conflicts.
    assertEquals(incompatible(CurrentUserTaskOutcomesChanged)(restart = true, continue = true), voted(vote.copy(outcomes = vote.outcomes :+ outcome("Escalate"))))
    // A veto on Approve no longer fits the Approve vote already cast.
    assertEquals(incompatible(CurrentUserTaskOutcomeChanged)(restart = true, continue = true), voted(criteria(ModelVetoCompletionCriteria(outcome("Approve")))))
    // A veto on Reject leaves the Approve vote valid, so this change is compatible.
    assertEquals(compatible, voted(criteria(ModelVetoCompletionCriteria(outcome("Reject")))))
  }
}
