/*
 * Models a workflow document as a tree of immutable case classes. A ModelWorkflow holds one
 * ModelFlow, and a flow is an ordered list of activities. Splits, user tasks and microflow tasks
 * hold outcomes that each carry a nested ModelFlow, so each branch is a subtree. Each variant
 * choice is a sealed trait, so matches over it can be checked for exhaustiveness: activity kind,
 * condition outcome, user source, task event, completion and its criteria, target-user input and
 * definition selection. Microflow calls from tasks, user sources and events all bind their
 * parameters through ModelMicroflowCallParameterMapping.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.model.MicroflowReference

/**
 * A workflow document of the app model. Its activities come in the order they run, and each
 * outcome of a split or task holds the flow of its own branch.
 */
case class ModelWorkflow(id: UUID,
                         qualifiedName: String,
                         title: String,
                         workflowName: ModelStringTemplate,
                         workflowDescription: ModelStringTemplate,
                         dueDate: Option[String],
                         adminPage: Option[ModelPageReference],
                         parameter: ModelWorkflowParameter,
                         flow: ModelFlow,
                         workflowOnStateChangeEvent: Option[ModelMicroflowBasedEvent],
                         usertaskOnStateChangeEvent: Option[ModelMicroflowBasedEvent],
                         allowedModuleRoles: Seq[String])

/**
 * The workflow's context parameter; entity is the qualified name of its entity.
 */
case class ModelWorkflowParameter(entity: String)

/**
 * An empty activities list is still a flow; the tests end a branch at once with flow().
 */
case class ModelFlow(activities: Seq[ModelWorkflowActivity])

/**
 * id and caption are the only members every activity kind shares; anything else needs a match on
 * the concrete case.
 */
sealed trait ModelWorkflowActivity {
  def id: UUID
  def caption: String
}

/**
 * parameterMappings bind the called workflow's parameters. For example, the tests map
 * App.<child>.Order to $WorkflowContext.
 */
case class ModelCallWorkflowActivity(id: UUID,
                                     caption: String,
                                     workflow: String,
                                     parameterMappings: Seq[ModelMicroflowCallParameterMapping],
                                     executeAsync: Boolean) extends ModelWorkflowActivity

/**
 * taskName and taskDescription are templates rendered per task. outcomes each carry the branch
 * that runs after that outcome is chosen.
 */
case class ModelUserTask(id: UUID,
                         caption: String,
                         taskPage: ModelPageReference,
                         taskName: ModelStringTemplate,
                         taskDescription: ModelStringTemplate,
                         dueDate: Option[String],
                         userSource: ModelUserSource,
                         autoAssignSingleTargetUser: Boolean,
                         onCreatedEvent: ModelUserTaskEvent,
                         userTaskCompletion: ModelUserTaskCompletion,
                         outcomes: Seq[ModelUserTaskOutcome]) extends ModelWorkflowActivity

/**
 * Its outcomes are condition outcomes, so a call whose microflow returns nothing takes a single
 * ModelVoidConditionOutcome, as the tests build it.
 */
case class ModelCallMicroflowTask(id: UUID,
                                  caption: String,
                                  microflow: String,
                                  parameterMappings: Seq[ModelMicroflowCallParameterMapping],
                                  outcomes: Seq[ModelConditionOutcome]) extends ModelWorkflowActivity with MicroflowReference

/**
 * The value of expression selects the matching outcome. In the tests, a split on false that has
 * only a true outcome leaves the workflow Failed.
 */
case class ModelExclusiveSplitActivity(id: UUID,
                                       caption: String,
                                       expression: String,
                                       outcomes: Seq[ModelConditionOutcome]) extends ModelWorkflowActivity

/**
 * Parallel outcomes carry no value; each one only holds its branch's flow.
 */
case class ModelParallelSplitActivity(id: UUID,
                                      caption: String,
                                      outcomes: Seq[ModelParallelSplitOutcome]) extends ModelWorkflowActivity

/**
 * targetId is the id, as text, of the activity to jump to.
 */
case class ModelJumpToActivity(id: UUID, caption: String, targetId: String) extends ModelWorkflowActivity

case class ModelEndWorkflowActivity(id: UUID, caption: String) extends ModelWorkflowActivity

case class ModelWaitForNotificationActivity(id: UUID, caption: String, name: String) extends ModelWorkflowActivity

/**
 * Every condition outcome has an id and a flow; the concrete kind decides which value, if any,
 * selects it.
 */
sealed trait ModelConditionOutcome {
  def id: UUID
  def flow: ModelFlow
}

/**
 * value is the qualified name of the enumeration value; "" stands for the empty value.
 */
case class ModelEnumerationValueConditionOutcome(id: UUID, value: String, flow: ModelFlow) extends ModelConditionOutcome

case class ModelBooleanConditionOutcome(id: UUID, value: Boolean, flow: ModelFlow) extends ModelConditionOutcome

case class ModelVoidConditionOutcome(id: UUID, flow: ModelFlow) extends ModelConditionOutcome

/**
 * Not a condition outcome: value is the text a task's outcome is set to, such as Approve in
 * ModelSetTaskOutcomeAction.
 */
case class ModelUserTaskOutcome(id: UUID, value: String, flow: ModelFlow)

case class ModelParallelSplitOutcome(id: UUID, flow: ModelFlow)

/**
 * The cases with empty parameter lists are case classes, so any two instances of one of them are
 * equal.
 */
sealed trait ModelUserSource

case class ModelEmptyUserSource() extends ModelUserSource

case class ModelXPathBasedUserSource(xPathConstraint: String) extends ModelUserSource

case class ModelMicroflowBasedUserSource(microflow: String,
                                         parameterMappings: Seq[ModelMicroflowCallParameterMapping]) extends ModelUserSource with MicroflowReference

sealed trait ModelUserTaskEvent

case class ModelNoEvent() extends ModelUserTaskEvent

case class ModelMicroflowBasedEvent(microflow: String,
                                    parameterMappings: Seq[ModelMicroflowCallParameterMapping]) extends ModelUserTaskEvent with MicroflowReference

case class ModelMicroflowCallParameterMapping(parameter: String, expression: String)

case class ModelPageReference(page: String, parameters: Seq[ModelPageParameterMapping], location: ModelFormLocation)

case class ModelPageParameterMapping(parameter: String, expression: String)

/**
 * Single input takes no settings; multi input pairs how many users must respond with the rule that
 * decides the outcome.
 */
sealed trait ModelUserTaskCompletion

case class ModelSingleInputCompletion() extends ModelUserTaskCompletion

case class ModelMultiInputCompletion(targetUserInput: ModelTargetUserInput,
                                     completionCriteria: ModelCompletionCriteria) extends ModelUserTaskCompletion

sealed trait ModelCompletionCriteria

case class ModelConsensusCompletionCriteria(fallbackOutcome: ModelUserTaskOutcome) extends ModelCompletionCriteria

case class ModelMajorityCompletionCriteria(completionType: ModelCompletionType,
                                           fallbackOutcome: ModelUserTaskOutcome) extends ModelCompletionCriteria

/**
 * threshold is read according to completionType, as ModelCompletionType describes.
 */
case class ModelThresholdCompletionCriteria(completionType: ModelCompletionType,
                                            threshold: Int,
                                            fallbackOutcome: ModelUserTaskOutcome) extends ModelCompletionCriteria

case class ModelVetoCompletionCriteria(vetoOutcome: ModelUserTaskOutcome) extends ModelCompletionCriteria

/**
 * ABSOLUTE: a threshold is a number of votes, and a majority needs more than half of the targeted
 * users. RELATIVE: a threshold is a percentage of them, and a majority is the most votes.
 */
sealed trait ModelCompletionType

/**
 * These two case objects are the only values, so a match on ModelCompletionType needs just these
 * two cases.
 */
object ModelCompletionType {
  case object ABSOLUTE extends ModelCompletionType
  case object RELATIVE extends ModelCompletionType
}

sealed trait ModelTargetUserInput

case class ModelAllUserInput() extends ModelTargetUserInput

/**
 * amount is a count of users and percentage a share of them; ModelAllUserInput carries no number.
 */
case class ModelAbsoluteAmountUserInput(amount: Int) extends ModelTargetUserInput

case class ModelPercentageAmountUserInput(percentage: Int) extends ModelTargetUserInput

/**
 * The workflow definition a microflow action works on: named in the model, or held by a
 * variable of the microflow.
 */
sealed trait ModelWorkflowDefinitionSelection

/**
 * Name selection holds a qualified name such as App.Approval; object selection holds the name of
 * the variable bound to the definition object, such as Object in the tests.
 */
case class ModelWorkflowDefinitionNameSelection(name: String) extends ModelWorkflowDefinitionSelection

case class ModelWorkflowDefinitionObjectSelection(variable: String) extends ModelWorkflowDefinitionSelection
