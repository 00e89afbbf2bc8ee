/*
 * Pairs a task's model UUID with its caption, taken from a user task or call-microflow task, and
 * maps it to an entity id via a workflow definition.
 */
package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.model.workflows.{ModelCallMicroflowTask, ModelUserTask}

object WorkflowUserTaskDefinition {
  def apply(task: ModelUserTask): WorkflowUserTaskDefinition = WorkflowUserTaskDefinition(task.id, task.caption)
  def apply(task: ModelCallMicroflowTask): WorkflowUserTaskDefinition = WorkflowUserTaskDefinition(task.id, task.caption)
}

case class WorkflowUserTaskDefinition(
                                       modelId: UUID,
                                       name: String
                                     ) {
  def id(workflowDefinition: WorkflowDefinition): EntityId = {
    // Throws IllegalStateException when idMapping lacks modelId, so the mapping must already hold
    // this task.
    workflowDefinition.idMapping.getOrElse(modelId, throw new IllegalStateException("Task id cannot be retrieved, workflow not persisted yet?"))
  }
}
