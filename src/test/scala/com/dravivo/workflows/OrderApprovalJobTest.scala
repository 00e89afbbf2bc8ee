/*
 * Runs the example order-approval workflow end to end. A user calls it from a microflow with the
 * order as context, and the queues run so its first user task appears, assigned to that user. That
 * user's SetTaskOutcome action and a second queue run then complete it. The name is asserted
 * before any queue run, so it is set by the call itself.
 */
package com.dravivo.workflows

import com.dravivo.example.{ExampleApp, OrderApproval}
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.workflows.model.microflows.{ModelSetTaskOutcomeAction, ModelWorkflowCallAction}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OrderApprovalJobTest {

  @Test
  def theExampleWorkflowRunsFromCallToCompletion(): Unit = {
    val app = new ExampleApp(Seq(OrderApproval.workflow), ModelWorkflowsProjectSettingsPart(OrderApproval.Employee, None, None), OrderApproval.entities)
    app.start()
    val alice = app.createUser("Alice")
    val order = app.create(OrderApproval.Order, "Number" -> "A-100", "Express" -> false)
    val context = app.core.createSystemContext()
    val workflow = DravivoValue.toObject(app.runMicroflow(app.core.createUserContext(alice),
      Seq(ModelWorkflowCallAction("Sales.OrderApproval", "Order", useReturnVariable = true, "Workflow")), "Order" -> ObjectValue(order))("Workflow")).get
    assertEquals("Approval of order A-100", workflow.getValue[String](context, "Name"))
    // Task creation happens on the queues; without this run the find below returns nothing.
    app.core.runQueues()

    // val Seq(task) demands exactly one task; any other count throws MatchError.
    val Seq(task) = app.find("System.WorkflowUserTask", s"System.WorkflowUserTask_Workflow = ${workflow.getId.toLong}")
    assertEquals("InProgress", task.getValue[String](context, "State"))
    assertEquals(alice.userObjectId, task.getValue(context, "System.WorkflowUserTask_Assignee"))
    app.runMicroflow(app.core.createUserContext(alice), Seq(ModelSetTaskOutcomeAction("Task", "Approve")), "Task" -> ObjectValue(task))
    app.core.runQueues()
    assertEquals("Completed", app.core.retrieveId(context, workflow.getId).getValue[String](context, "State"))
  }
}
