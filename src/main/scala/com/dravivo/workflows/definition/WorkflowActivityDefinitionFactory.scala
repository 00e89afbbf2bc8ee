/*
 * Turns a parsed workflow model into a linked graph of activity definitions, where each definition
 * already holds the one that runs after it. The public `create` folds a flow's activities from the
 * end backwards, and `createActivity` maps each model activity type to its definition. Outcome
 * branches are built through the same `create`, ending at the enclosing activity's `next`.
 * Condition splits, microflow calls and user tasks then use `containsNext` to record that
 * continuation as a merge only when some branch actually reaches it. The constructor's parsers
 * turn expressions, templates, conditions and user constraints into their runtime forms.
 */
package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.external._
import com.dravivo.workflows.model.workflows._

class WorkflowActivityDefinitionFactory(templateParser: TemplateParser, expressionParser: ExpressionParser, userConstraintParser: UserConstraintParser, conditionParser: ConditionParser, defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]) {

  /**
   * `next` is where execution continues after the flow's last activity, and an empty flow simply
   * returns `next`.
   */
  def create(workflow: ModelWorkflow, flow: ModelFlow, next: WorkflowActivityDefinition): WorkflowActivityDefinition = {
    create(workflow, flow.activities, next)
  }

  // Builds the chain back to front, so each activity knows the definition that follows it
  private def create(workflow: ModelWorkflow, activities: Seq[ModelWorkflowActivity], next: WorkflowActivityDefinition): WorkflowActivityDefinition =
    // For activities [A, B] ending at N, B is built pointing to N, then A pointing to B, and A is
    // returned. Each step hands its result on as the following step's `next`.
    activities.foldRight(next)((activity, next) =>
      createActivity(workflow, next).lift(activity)
        .getOrElse(throw new DravivoRuntimeException(s"Unsupported workflow activity type '${activity.getClass.getName}'.")))

  /**
   * Types not matched here leave the function undefined; `create` turns that into a
   * DravivoRuntimeException naming the class.
   */
  protected def createActivity(workflow: ModelWorkflow, next: WorkflowActivityDefinition): PartialFunction[ModelWorkflowActivity, WorkflowActivityDefinition] = {
    case a: ModelCallWorkflowActivity =>
      CallWorkflowActivityDefinition(
        id = a.id,
        caption = a.caption,
        workflowName = a.workflow,
        parameterExpression = expressionParser.parse(a.parameterMappings.headOption.map(_.expression).get),
        next = next,
        executeAsync = a.executeAsync
      )
    case task: ModelUserTask =>
      createUserTaskDefinition(workflow, task,
        determineOutcomeBasedFlows(workflow,task.outcomes.toList,next), next)
    case task: ModelCallMicroflowTask =>
      // `true` lets void outcomes through for microflow results, while exclusive splits pass
      // `false` and reject them.
      val outcomes = determineConditionFlows(workflow, task.outcomes.toList, true, next)
      // Merge is `next` only if at least one outcome path reaches it; when every branch ends or
      // jumps elsewhere, merge is None.
      val merge = Some(next).filter(containsNext(outcomes))
      CallMicroflowTaskActivityDefinition(
        id = task.id,
        caption = task.caption,
        callSettings = MicroflowCallSettings(expressionParser, task),
        outgoingFlows = outcomes,
        merge = merge
      )
    case a: ModelExclusiveSplitActivity =>
      val outcomes = determineConditionFlows(workflow, a.outcomes.toList, false, next)
      val merge = Some(next).filter(containsNext(outcomes))
      ExclusiveSplitActivityDefinition(
        id = a.id,
        caption = a.caption,
        condition = conditionParser.parse(a.expression),
        outgoingFlows = outcomes,
        merge = merge
      )
    case a: ModelParallelSplitActivity =>
      // A branch's flow is built to end at the given stopper rather than at `next`, and it is only
      // built when that stopper is supplied.
      def branch(outcome: ModelParallelSplitOutcome, stopper: ParallelSplitBranchStopperActivityDefinition) =
        ParallelBranchDefinition(
          id = outcome.id,
          describe = stopper.caption,
          next = create(workflow, outcome.flow, stopper)
        )

      // Pairs each outcome id with a function that builds the branch on demand, because the
      // stopper does not exist yet at this point.
      val branchDefinitionFunctions =
        a.outcomes.toList.map((outcome: ModelParallelSplitOutcome) =>
          (outcome.id, (stopper: ParallelSplitBranchStopperActivityDefinition) =>
            branch(outcome, stopper)))
      // Unlike the condition-based splits, `afterMerge` is always `next`, with no reachability
      // check.
      ParallelSplitActivityDefinition(
        id = a.id,
        caption = a.caption,
        afterMerge = next,
        branchDefinitions = branchDefinitionFunctions
      )
    case a: ModelJumpToActivity =>
      // `targetId` must parse as a UUID, otherwise `UUID.fromString` throws
      // IllegalArgumentException. This case and the end case do not use `next`.
      JumpToActivityDefinition(
        a.id,
        a.caption,
        UUID.fromString(a.targetId)
      )
    case a: ModelEndWorkflowActivity =>
      ExplicitEndWorkflowActivityDefinition(
        a.id,
        a.caption
      )
    case a: ModelWaitForNotificationActivity =>
      WaitForNotificationActivityDefinition(
        a.id,
        a.caption,
        next,
        a.name
      )
  }

  /**
   * A blank due-date string is treated as no due date. The workflow's own state-change handler
   * takes precedence, and the constructor's default is used only when the workflow has none.
   */
  private def createUserTaskDefinition(workflow: ModelWorkflow, userTask: ModelUserTask, outgoingFlows: List[UserTaskOutcomeFlow], next: WorkflowActivityDefinition): UserTaskActivityDefinition =
    UserTaskActivityDefinition(
      id = userTask.id,
      caption = userTask.caption,
      taskDefinition = WorkflowUserTaskDefinition(userTask),
      page = Page(expressionParser, userTask.taskPage),
      subject = TextTemplate(templateParser, expressionParser, userTask.taskName),
      description = TextTemplate(templateParser, expressionParser, userTask.taskDescription),
      dueDate = userTask.dueDate
        .filter(_.nonEmpty)
        .map(expressionParser.parse),
      userTargeting = userTask.userSource match {
        case _: ModelEmptyUserSource => NoConstraintUserTarget()
        // The XPath constraint is trimmed before parsing.
        case s: ModelXPathBasedUserSource => SystemUserXPathConstraintBasedUserTarget(
          constraint = userConstraintParser.parse(s.xPathConstraint.trim),
          autoAssignSingleTargetUser = userTask.autoAssignSingleTargetUser
        )
        case s: ModelMicroflowBasedUserSource => MicroflowBasedUserTarget(
          microflowCallSettings = MicroflowCallSettings(expressionParser, s),
          autoAssignSingleTargetUser = userTask.autoAssignSingleTargetUser
        )
      },
      onCreated = userTask.onCreatedEvent match {
        // Only microflow-based created events are kept, and any other event kind yields None.
        case h: ModelMicroflowBasedEvent => Some(MicroflowCallSettings(expressionParser, h))
        case _ => None
      },
      onStateChanged = workflow.usertaskOnStateChangeEvent.map(MicroflowCallSettings(expressionParser, _))
        .orElse(defaultUserTaskOnStateChangeHandler),

      outgoingFlows = outgoingFlows,
      merge = Some(next).filter(containsNext(outgoingFlows)),
      taskCompletion = UserTaskInputCompletion(userTask.userTaskCompletion)
    )

  private def determineConditionFlows(workflow: ModelWorkflow, outcomes: List[ModelConditionOutcome], voidAllowed: Boolean, next: WorkflowActivityDefinition): List[ConditionFlow] = {
    outcomes.map {
      // An enumeration outcome with an empty value becomes EmptyConditionValue, and one with a
      // value becomes EnumerationConditionValue.
      case m: ModelEnumerationValueConditionOutcome =>
        if (m.value.isEmpty) (m.id, EmptyConditionValue, m.flow)
        else (m.id, EnumerationConditionValue(m.value), m.flow)
      case b: ModelBooleanConditionOutcome =>
        (b.id, BooleanConditionValue(b.value), b.flow)
      // When `voidAllowed` is false, a void outcome falls through to the exception below.
      case v: ModelVoidConditionOutcome if voidAllowed => (v.id, VoidConditionValue, v.flow)
      case _ => throw new DravivoRuntimeException("Only supporting boolean and enumeration values for outgoing flows of a condition outcome")
    }.map {
      // Each branch's flow is built to continue at the shared `next`.
      case (id, value, flow) => ConditionFlow(id, value, create(workflow, flow, next))
    }
  }

  private def determineOutcomeBasedFlows(workflow: ModelWorkflow, outcomes: List[ModelUserTaskOutcome], next: WorkflowActivityDefinition): List[UserTaskOutcomeFlow] = {
    outcomes.map(o => UserTaskOutcomeFlow(o.id, o.value, create(workflow, o.flow, next)))
  }

  // True when any outcome path eventually reaches `next`, i.e. the outcomes merge there
  private def containsNext(outcomes: List[OutcomeBasedFlow])(next: WorkflowActivityDefinition) = {
    // Depth-first search that succeeds on reaching `next` and stops at any definition that is
    // neither single- nor multi-outgoing.
    def containsActivity(definition: WorkflowActivityDefinition): Boolean = {
      if (definition == next) return true
      definition match {
        case e: SingleOutgoingWorkflowActivityDefinition =>
          containsActivity(e.next)
        case f: MultiOutgoingWorkflowActivityDefinition =>
          // For a nested split, both its branch heads and its own merge are searched.
          f.next.exists(containsActivity) ||
            f.merge.exists(containsActivity)
        case _ =>
          false
      }
    }

    // Example: with outcomes true → [X → next] and false → [end], the true path reaches `next`, so
    // the result is true.
    outcomes.map(_.next).exists(containsActivity)
  }
}

/**
 * Holds an id, a description and the first definition of the chain it leads into.
 */
trait SubFlow {
  val id: UUID
  def describe: String
  def next: WorkflowActivityDefinition
}

/**
 * Marks definitions with exactly one successor, which `containsNext` follows directly.
 */
trait SingleOutgoingWorkflowActivityDefinition extends WorkflowActivityDefinition {
  def next: WorkflowActivityDefinition
}

/**
 * Marks definitions with several successors plus an optional merge point, and `containsNext`
 * searches both.
 */
trait MultiOutgoingWorkflowActivityDefinition extends WorkflowActivityDefinition {
  def next: List[WorkflowActivityDefinition]
  def merge: Option[WorkflowActivityDefinition]
}
