/*
 * Gives the workflow tests a short way to build models and drive the engine. The companion object
 * declares the App.Order and App.Employee entities and the App.Priority enumeration, and derives
 * every id from a name. It also assembles user tasks and workflows with defaults. The class starts
 * the app when it is built and wraps microflow runs, lookups and queue runs. With these, a test
 * can call a workflow, act on it as a user and read back its stored state.
 */
package com.dravivo.workflows

import java.nio.charset.StandardCharsets
import java.util.UUID

import com.dravivo.basis.action.User
import com.dravivo.basis.event.EventConstants.{ModelReloadedTopic, ModelStore}
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.example.ExampleApp
import com.dravivo.model.microflows.{ModelMicroflowAction, ModelStringTemplate, ModelStringTemplateArgument}
import com.dravivo.modelstorage.{AttributeDescriptor, AttributeType, ComponentStore, EntityDescriptor, EnumerationDescriptor, Module, ProjectModelStore}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.model.microflows.{ModelSetTaskOutcomeAction, ModelWorkflowCallAction}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows._
import org.osgi.service.event.Event

import scala.jdk.CollectionConverters._

/**
 * Builds workflow models in few words. Names give stable ids; every workflow runs on App.Order and
 * its users are App.Employee objects.
 */
object WorkflowFixture {
  val Order = "App.Order"
  val Employee = "App.Employee"
  val Priority = "App.Priority"

  /**
   * Order has Number, Approved, Priority and Due; Employee generalizes System.User and is the
   * default user entity in the class's settings.
   */
  val entities: Seq[EntityDescriptor] = Seq(
    new EntityDescriptor(Order, attributes = Seq(AttributeDescriptor("Number", AttributeType.StringType),
      AttributeDescriptor("Approved", AttributeType.BooleanType), AttributeDescriptor("Priority", AttributeType.EnumerationType(Priority)),
      AttributeDescriptor("Due", AttributeType.DateTimeType))),
    new EntityDescriptor(Employee, generalization = Some("System.User"), attributes = Seq(AttributeDescriptor("Active", AttributeType.BooleanType))))
  val enumerations: Seq[EnumerationDescriptor] = Seq(EnumerationDescriptor(Priority, Seq("High", "Low")))

  /**
   * nameUUIDFromBytes gives a name-based UUID, so id("Review") is the same on every run. It is
   * also equal for any two model elements given the same name, such as a task and an outcome both
   * named Approve.
   */
  def id(name: String): UUID = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))

  def text(template: String, arguments: String*): ModelStringTemplate = ModelStringTemplate(template, arguments.map(ModelStringTemplateArgument))

  def flow(activities: ModelWorkflowActivity*): ModelFlow = ModelFlow(activities)

  /**
   * The outcome's id comes from its value, so two outcomes with the same value in one model get
   * equal ids.
   */
  def outcome(value: String, activities: ModelWorkflowActivity*): ModelUserTaskOutcome = ModelUserTaskOutcome(id(value), value, flow(activities: _*))

  def userTask(name: String, outcomes: ModelUserTaskOutcome*)(
      users: ModelUserSource = ModelXPathBasedUserSource(""), completion: ModelUserTaskCompletion = ModelSingleInputCompletion(),
      autoAssign: Boolean = true, onCreated: ModelUserTaskEvent = ModelNoEvent(), dueDate: Option[String] = None,
      page: ModelPageReference = ModelPageReference("App.TaskPage", Nil, ModelFormLocation.POPUP)): ModelUserTask =
    // For a task named Review on order A-1, the name renders as Review A-1 and the description as
    // Please Review.
    ModelUserTask(id(name), name, page, text(s"$name {1}", "$WorkflowContext/Number"), text(s"Please $name"), dueDate, users,
      autoAssign, onCreated, completion, outcomes)

  def workflow(name: String, activities: ModelWorkflowActivity*)(adminPage: Option[ModelPageReference] = None,
      onStateChange: Option[ModelMicroflowBasedEvent] = None, dueDate: Option[String] = None): ModelWorkflow =
    // Every workflow gets the qualified name App.<name>, context entity App.Order and role
    // App.User. Its user-task state-change event is None, so the project setting's handler is the
    // one used.
    ModelWorkflow(id(name), s"App.$name", name, text(s"$name {1}", "$WorkflowContext/Number"), text(s"$name of an order"), dueDate,
      adminPage, ModelWorkflowParameter(Order), flow(activities: _*), onStateChange, None, Seq("App.User"))
}

/**
 * The engine on the stand-in runtime, started as the example app starts it, with helpers that do
 * what the host and its users do.
 */
class WorkflowFixture(workflows: Seq[ModelWorkflow], settings: ModelWorkflowsProjectSettingsPart = ModelWorkflowsProjectSettingsPart(WorkflowFixture.Employee, None, None))
  extends ExampleApp(workflows, settings, WorkflowFixture.entities, WorkflowFixture.enumerations) {
  // start() runs in the constructor, so every helper below works on a started app.
  start()

  def system: IContext = core.createSystemContext()

  /**
   * Each call creates a new active Employee, so two calls with one name make two distinct users.
   */
  def user(name: String): User = new User(name, create(WorkflowFixture.Employee, "Name" -> name, "Active" -> true).getId, roles = Set("App.User"))

  /**
   * Each order is given Number A-1 first, followed by the pairs passed in.
   */
  def order(values: (String, Any)*): IDravivoObject = create(WorkflowFixture.Order, ("Number" -> "A-1") +: values: _*)

  /** Calls the workflow from a microflow with the CallWorkflow action, and returns the workflow object. */
  def callWorkflow(name: String, order: IDravivoObject, context: IContext = system): IDravivoObject =
    // The workflow object comes from the Workflow output variable; .get fails if that variable
    // does not hold an object.
    DravivoValue.toObject(runMicroflow(context, Seq(ModelWorkflowCallAction(s"App.$name", "Order", useReturnVariable = true, "Workflow")),
      "Order" -> ObjectValue(order))("Workflow")).get

  /** Runs one microflow action on an object held by variable "Object". */
  def run(action: ModelMicroflowAction, obj: IDravivoObject, context: IContext = system): Map[String, DravivoValue] =
    runMicroflow(context, Seq(action), "Object" -> ObjectValue(obj))

  def setOutcome(task: IDravivoObject, outcome: String, user: User): Unit =
    // The outcome is set in a user context for the given user, not as the system.
    run(ModelSetTaskOutcomeAction("Object", outcome), task, core.createUserContext(user))

  /** The object as stored now. */
  def reload(obj: IDravivoObject): IDravivoObject = core.retrieveId(system, obj.getId)

  /**
   * Reloads first, so the value is the stored one, not that of the copy the caller holds.
   */
  def value[T](obj: IDravivoObject, member: String): T = reload(obj).getValue[T](system, member)

  def state(obj: IDravivoObject): String = value[String](obj, "State")

  def tasks(workflow: IDravivoObject): Seq[IDravivoObject] =
    // Matches tasks on their workflow association by the workflow's numeric id.
    find("System.WorkflowUserTask", s"System.WorkflowUserTask_Workflow = ${workflow.getId.toLong}")

  def runQueues(): Int = core.runQueues()

  /** Sends the model-reloaded event, as the host does after a model change, with the app model now holding these workflows. */
  def reloadModel(workflows: ModelWorkflow*): Unit = {
    // Entities, enumerations, project settings, text key mapping and texts are carried over from
    // the current store; only the App module's workflows are replaced.
    val components = modelStore.getComponentStore
    val store = new ProjectModelStore(new ComponentStore(Seq(new Module("App", workflows)), components.entities.values.toSeq,
      components.enumerations.values.toSeq), modelStore.getProjectSettings, modelStore.getSystemTextKeyMapping.asScala.toMap, modelStore.texts)
    // The event is handed straight to the component's handleEvent, so the reload is handled within
    // this call.
    component.handleEvent(new Event(ModelReloadedTopic, Map[String, AnyRef](ModelStore -> store).asJava))
  }
}
