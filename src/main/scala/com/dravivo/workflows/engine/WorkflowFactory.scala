/*
 * Creates a workflow instance from a definition and a context entity, returning a Left failure
 * when the definition is locked. The subject, description and optional due date are evaluated from
 * the definition's current model against a variable map built from the context entity.
 */
package com.dravivo.workflows.engine

import java.util.Date

import com.dravivo.workflows.definition.WorkflowDefinition
import com.dravivo.workflows.external.{EntityInstance, ExecutionContext}
import com.dravivo.workflows.instance.{Workflow, WorkflowVariableMap}

class WorkflowFactory {
  def createWorkflow(context: ExecutionContext, definition: WorkflowDefinition, workflowContext: EntityInstance): Either[WorkflowCreationFailure, Workflow] = {
    // A context entity of the wrong type is a caller error and throws, whereas a locked definition
    // is an expected Left.
    require(workflowContext.isOfType(definition.currentModel.contextEntity),
      s"Expected context object of type '${definition.currentModel.contextEntity}', but found '${workflowContext.entityType}'")

    if (definition.locked) {
      Left(FailedDueToLockedDefinition)
    } else {

      val variableMap = WorkflowVariableMap.createLimitedMap(workflowContext)
      val subject = definition.currentModel.name.toString(context, variableMap)
      val description = definition.currentModel.description.toString(context, variableMap)
      val dueDate = definition.currentModel.dueDate
          .map(_.evaluate[Date](context, variableMap))

      Right(
        Workflow.create(definition, workflowContext, subject, description, dueDate)
      )
    }
  }
}
