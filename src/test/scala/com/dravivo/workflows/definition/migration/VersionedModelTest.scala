/*
 * Tests VersionedModel, built from a WorkflowModel and a map of entity names to ids: its hash, its
 * activity listing, its JSON round trip, and its queries over splits, merges and predecessors. The
 * workflow helper builds one fixed model. Its variants change only the context entity, the review
 * caption or an extra outcome, so the tests can compare the hashes of near-identical models. Every
 * id is derived from a name, so each rebuild of the model has the same ids.
 */
package com.dravivo.workflows.definition.migration

import java.util.UUID

import com.dravivo.workflows.definition._
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.definition.migration.VersionedModel._
import com.dravivo.workflows.external.runtimeintegration.SprayJsonVersionedModelJsonSerialization
import com.dravivo.workflows.external.{BooleanConditionValue, Condition, EvaluatedCondition, ExecutionContext, VariableMap}
import org.junit.jupiter.api.Assertions.{assertEquals, assertNotEquals}
import org.junit.jupiter.api.Test

class VersionedModelTest {
  /**
   * nameUUIDFromBytes is deterministic, so the same name always gives the same UUID. That makes
   * two separate calls to workflow() produce models with equal ids, which the hash and equality
   * checks depend on.
   */
  private def id(name: String) = UUID.nameUUIDFromBytes(name.getBytes("UTF-8"))
  /**
   * Entity ids given to every VersionedModel here; both context names that workflow() can use are
   * listed.
   */
  private val entityIds = Map("App.Order" -> id("order"), "App.Invoice" -> id("invoice"))
  /**
   * The condition's evaluate returns a function that yields false for any input. These tests only
   * inspect structure and never evaluate it.
   */
  private val condition = new Condition {
    val originalCondition = "$WorkflowContext/Approved"
    def evaluate(context: ExecutionContext, variableMap: VariableMap): EvaluatedCondition = _ => false
  }

  /** start, review (user task with Approve/Reject), decide (split on true/false), parallel split with two branches, end */
  private def workflow(context: String = "App.Order", reviewCaption: String = "Review", withEscalate: Boolean = false): WorkflowModel = {
    val end = ExplicitEndWorkflowActivityDefinition(id("end"), "End")
    // Each branch is an id paired with a function of the branch stopper, so the split supplies the
    // node that ends the branch. The left branch waits for a notification before reaching it; the
    // right branch reaches it at once.
    val parallel = ParallelSplitActivityDefinition(id("parallel"), "Both", end, List(
      id("left") -> (stopper => ParallelBranchDefinition(id("left"), stopper.caption, WaitForNotificationActivityDefinition(id("wait"), "Wait", stopper, "Signal"))),
      id("right") -> (stopper => ParallelBranchDefinition(id("right"), stopper.caption, stopper))))
    val decide = ExclusiveSplitActivityDefinition(id("decide"), "Decide", condition,
      List(ConditionFlow(id("yes"), BooleanConditionValue(true), parallel), ConditionFlow(id("no"), BooleanConditionValue(false), end)), Some(end))
    // withEscalate adds a third outcome, which changes the structure while the captions stay the
    // same.
    val outcomes = List("Approve", "Reject") ++ (if (withEscalate) List("Escalate") else Nil)
    // Every outcome flows to decide, and Some(decide) is the merge that the test later reads back
    // as review.merge.
    val review = UserTaskActivityDefinition(id("review"), reviewCaption, WorkflowUserTaskDefinition(id("review"), reviewCaption),
      Page("App.ReviewPage", Nil, NormalLocation), TextTemplate("Review"), TextTemplate("Review the order"), None,
      NoConstraintUserTarget(), None, None, outcomes.map(o => UserTaskOutcomeFlow(id(o), o, decide)), Some(decide),
      MultiInputCompletion(PercentageAmountUserInput(50), MajorityInputCompletionCriteria(absolute = false, "Reject")))
    WorkflowModel("Order approval", TextTemplate("Order"), TextTemplate("Approve an order"), None, None, context,
      StartWorkflowActivityDefinition(id("workflow"), review))
  }

  private def version(model: WorkflowModel) = VersionedModel(model, entityIds)

  @Test
  def hashFollowsStructureAndContextButNotCaptions(): Unit = {
    val hash = version(workflow()).calculateHash()
    // The hash is pinned at 28 characters.
    assertEquals(28, hash.length)
    // A renamed caption keeps the hash, so captions are left out of it.
    assertEquals(hash, version(workflow(reviewCaption = "Check")).calculateHash())
    // An extra outcome or a different context entity changes the hash.
    assertNotEquals(hash, version(workflow(withEscalate = true)).calculateHash())
    assertNotEquals(hash, version(workflow(context = "App.Invoice")).calculateHash())
  }

  @Test
  def activitiesKeepModelOrderAndSurviveJson(): Unit = {
    val model = version(workflow())
    // The listing follows the flows from start: review, decide, the parallel split, then the first
    // activity of the left branch. Only the first five entries are checked.
    assertEquals(List("Start", "Review", "Decide", "Both", "Wait"), model.allActivities.map(_.caption).take(5).toList)
    val read = SprayJsonVersionedModelJsonSerialization.fromJSON(SprayJsonVersionedModelJsonSerialization.toJSON(model))
    // The model read back from JSON must be equal to the original, list its activities in the same
    // order and hash the same.
    assertEquals(model, read)
    assertEquals(model.allActivities.toList, read.allActivities.toList)
    assertEquals(model.calculateHash(), read.calculateHash())
  }

  @Test
  def splitsMergesAndPredecessorsAreFoundInTheModel(): Unit = {
    val model = version(workflow())
    val review = model.get(id("review")).asInstanceOf[OutcomeBasedVersionActivity]
    assertEquals(Set("Approve", "Reject"), review.outcomeNames)
    assertEquals(Some(id("decide")), review.merge)

    val split = model.get(id("parallel")).asInstanceOf[ParallelSplitVersionActivity]
    // The split's merge id is resolved to its activity, and findSplitIfIsMerge maps that merge
    // back to the same split.
    val merge = model.get(split.merge.get)
    assertEquals(Some(split), model.findSplitIfIsMerge(merge))
    // The split itself is not reported as a merge.
    assertEquals(false, model.isSplitMerge(split))
    // Wait is the first activity of the left branch, so its defined predecessor is the split.
    assertEquals(List(split), model.definedPrevious(model.get(id("wait"))))
    assertEquals(List(WorkflowActivityDefinition.ParallelSplitBranchStopper),
      model.collectEndActivitiesInSplitBranch(model.get(id("wait"))).map(_.typeName))
    // The merge's predecessors are the end activities of both branches in branch order. The right
    // branch's first activity is its stopper, so that branch adds the stopper itself.
    assertEquals(model.collectEndActivitiesInSplitBranch(model.get(id("wait"))) ++ model.collectEndActivitiesInSplitBranch(model.get(split.branches(1).next)),
      model.previous(merge))
  }
}
