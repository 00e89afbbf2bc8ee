/*
 * Starts an example app with one workflow and checks that start-up stores one definition, one
 * current version and its user task definitions. Starting the workflow component a second time
 * with the same model must not store another version.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.example.{ExampleApp, OrderApproval}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkflowComponentTest {

  @Test
  def startUpStoresEachDefinitionOnceWithItsVersionAndTaskDefinitions(): Unit = {
    // The project settings name Employee and leave the two optional parts empty.
    val app = new ExampleApp(Seq(OrderApproval.workflow), ModelWorkflowsProjectSettingsPart(OrderApproval.Employee, None, None), OrderApproval.entities)
    app.start()
    val context = app.core.createSystemContext()
    // The destructuring also asserts there is exactly one non-obsolete definition.
    val Seq(definition) = app.find("System.WorkflowDefinition", "IsObsolete = false")
    val definitionId = definition.getId.toLong
    val Seq(version) = app.find("System.WorkflowVersion", s"System.WorkflowVersion_WorkflowDefinition = $definitionId")
    assertEquals("Sales.OrderApproval", definition.getValue[String](context, "Name"))
    assertEquals(version.getId, definition.getValue(context, "System.WorkflowDefinition_CurrentWorkflowVersion"))
    assertEquals(Seq("Review"), app.find("System.WorkflowUserTaskDefinition",
      s"System.WorkflowUserTaskDefinition_WorkflowDefinition = $definitionId").map(_.getValue[String](context, "Name")))

    // A second start-up on the unchanged model keeps the single version.
    app.runtime.startUp(new WorkflowComponent(app.runtime, new DravivoWorkflowConfiguration))
    assertEquals(1, app.find("System.WorkflowVersion", s"System.WorkflowVersion_WorkflowDefinition = $definitionId").size)
  }
}
