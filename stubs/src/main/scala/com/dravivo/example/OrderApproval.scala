// Stand-in for the host runtime (not the product): an example app that does the host's part. It builds a small app model, starts the workflow engine as the runtime does, and drives one order through its approval workflow.
package com.dravivo.example

import java.nio.charset.StandardCharsets
import java.util.UUID

import com.dravivo.basis.action.User
import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.model.microflows.{ModelMicroflowAction, ModelStringTemplate, ModelStringTemplateArgument}
import com.dravivo.modelstorage._
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.internal.{PageModel, WebUIImpl}
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.workflows.external.runtimeintegration.microflow.WorkflowsMicroflowActionFactory
import com.dravivo.workflows.external.runtimeintegration.{DravivoWorkflowConfiguration, WorkflowComponent}
import com.dravivo.workflows.model.microflows.{ModelSetTaskOutcomeAction, ModelWorkflowCallAction}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows._

import scala.jdk.CollectionConverters._

/**
 * An app on the runtime: its model holds the System entities and texts, the app's own entities,
 * its workflows and the workflow settings. The runtime constructs the engine's components as OSGi
 * would; start sends the model-loaded and before-start-up events.
 */
class ExampleApp(workflows: Seq[ModelWorkflow], settings: ModelWorkflowsProjectSettingsPart, entities: Seq[EntityDescriptor],
                 enumerations: Seq[EnumerationDescriptor] = Nil) {
  val modelStore = new ProjectModelStore(
    new ComponentStore(Seq(new Module("App", workflows)), SystemModule.entities ++ entities, SystemModule.enumerations ++ enumerations),
    new ProjectSettings(Seq(settings)),
    SystemModule.systemTexts.map { case (key, _) => key -> key },
    SystemModule.systemTexts)
  val runtime = new MxRuntime(modelStore)
  val component = new WorkflowComponent(runtime, new DravivoWorkflowConfiguration)
  val actionFactory = new WorkflowsMicroflowActionFactory(component)
  val core = runtime.getMainComponent.core

  def start(): Unit = runtime.startUp(component)

  /** Creates and commits an object with the given member values. */
  def create(entity: String, values: (String, Any)*): IDravivoObject = {
    val context = core.createSystemContext()
    val obj = core.instantiate(context, entity)
    values.foreach { case (member, value) => obj.setValue(context, member, value) }
    core.commit(context, List(obj).asJava)
    obj
  }

  /** A user of the app: an object of the user entity with a session user for it. */
  def createUser(name: String): User = new User(name, create(settings.userEntity, "Name" -> name).getId)

  /** Runs a microflow of the given model actions, made by the engine's factory, as the runtime runs it. */
  def runMicroflow(context: IContext, actions: Seq[ModelMicroflowAction], inputs: (String, DravivoValue)*): Map[String, DravivoValue] =
    Microflow.run(context, Microflow.createActions(Seq(actionFactory), actions), inputs.toMap)

  /** The stored objects of an entity that match an OQL predicate. */
  def find(entity: String, predicate: String): Seq[IDravivoObject] = {
    val context = core.createSystemContext()
    val request = runtime.getMainComponent.connectionBus.createOQLTextGetRequest()
    request.setQuery(s"SELECT * FROM $entity WHERE $predicate")
    request.setResultType(ResultType.ENTITY)
    runtime.getMainComponent.connectionBus.doRequest(context, request).toSeq
      .flatMap(_.asScala.map(row => runtime.getMainComponent.schemeManager.getInstance(context, row)))
  }
}

object OrderApproval {
  val Order = "Sales.Order"
  val Employee = "Sales.Employee"

  private def id(name: String) = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))

  /** Start, a review task with Approve and Reject, a decision on express delivery, end. */
  val workflow: ModelWorkflow = ModelWorkflow(id("OrderApproval"), "Sales.OrderApproval", "Order approval",
    ModelStringTemplate("Approval of order {1}", Seq(ModelStringTemplateArgument("$WorkflowContext/Number"))),
    ModelStringTemplate("Approve or reject the order", Nil), None, None, ModelWorkflowParameter(Order),
    ModelFlow(Seq(
      ModelUserTask(id("Review"), "Review", ModelPageReference("Sales.ReviewOrder", Nil, ModelFormLocation.POPUP),
        ModelStringTemplate("Review order {1}", Seq(ModelStringTemplateArgument("$WorkflowContext/Number"))),
        ModelStringTemplate("Approve or reject", Nil), None, ModelXPathBasedUserSource(""), autoAssignSingleTargetUser = true,
        ModelNoEvent(), ModelSingleInputCompletion(),
        Seq(ModelUserTaskOutcome(id("Approve"), "Approve", ModelFlow(Nil)), ModelUserTaskOutcome(id("Reject"), "Reject", ModelFlow(Nil)))),
      ModelExclusiveSplitActivity(id("Express"), "Express delivery?", "$WorkflowContext/Express",
        Seq(ModelBooleanConditionOutcome(id("Express-yes"), value = true, ModelFlow(Nil)),
          ModelBooleanConditionOutcome(id("Express-no"), value = false, ModelFlow(Nil)))),
      ModelEndWorkflowActivity(id("End"), "Done"))),
    None, None, Seq("Sales.Employee"))

  val entities: Seq[EntityDescriptor] = Seq(
    new EntityDescriptor(Order, attributes = Seq(AttributeDescriptor("Number", AttributeType.StringType), AttributeDescriptor("Express", AttributeType.BooleanType))),
    new EntityDescriptor(Employee, generalization = Some("System.User")))

  def main(args: Array[String]): Unit = {
    val onStateChange = ModelMicroflowBasedEvent("Sales.WorkflowStateChanged",
      Seq(ModelMicroflowCallParameterMapping("Sales.WorkflowStateChanged.Workflow", "$WorkflowInstance")))
    val app = new ExampleApp(Seq(workflow), ModelWorkflowsProjectSettingsPart(Employee, Some(onStateChange), None), entities)
    app.start()
    val context = app.core.createSystemContext()
    app.find("System.WorkflowDefinition", "IsObsolete = false").foreach { definition =>
      val version = app.core.retrieveId(context, definition.getValue(context, "System.WorkflowDefinition_CurrentWorkflowVersion"))
      println(s"Workflow definition ${definition.getValue[String](context, "Name")} '${definition.getValue[String](context, "Title")}', " +
        s"version ${version.getValue[String](context, "VersionHash")}")
    }

    app.core.registerMicroflow("Sales.WorkflowStateChanged", (_, parameters) => println(s"  Sales.WorkflowStateChanged ran for workflow ${parameters("Workflow")}"))
    WebUIImpl.getInstance().registerPage(new PageModel("Sales.ReviewOrder", 600, 400))
    val employee = app.createUser("Alice")
    val order = app.create(Order, "Number" -> "A-100", "Express" -> true)
    val called = app.runMicroflow(app.core.createUserContext(employee),
      Seq(ModelWorkflowCallAction(workflow.qualifiedName, "Order", useReturnVariable = true, "Workflow")), "Order" -> ObjectValue(order))
    val workflowId = DravivoValue.toObject(called("Workflow")).get.getId

    def show(step: String): Unit = {
      val workflowObject = app.core.retrieveId(context, workflowId)
      val tasks = app.find("System.WorkflowUserTask", s"System.WorkflowUserTask_Workflow = ${workflowId.toLong}")
      println(s"$step: workflow '${workflowObject.getValue[String](context, "Name")}' is ${workflowObject.getValue[String](context, "State")}" +
        tasks.map(task => s", user task '${task.getValue[String](context, "Name")}' is ${task.getValue[String](context, "State")}").mkString)
    }
    show("Workflow called")
    app.core.runQueues()
    show("Queues run")
    val task = app.find("System.WorkflowUserTask", s"System.WorkflowUserTask_Workflow = ${workflowId.toLong}").head
    app.runMicroflow(app.core.createUserContext(employee), Seq(ModelSetTaskOutcomeAction("Task", "Approve")), "Task" -> ObjectValue(task))
    show("Alice approved")
    app.core.runQueues()
    show("Queues run")
  }
}
