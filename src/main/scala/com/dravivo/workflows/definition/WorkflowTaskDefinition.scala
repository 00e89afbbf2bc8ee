/*
 * Turns a user task or a microflow-call task into a plain pair of model id and caption. It
 * resolves the persisted entity id later, through a workflow definition's idMapping, so id works
 * only once that mapping holds the task.
 */
package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.workflows.external._
import com.dravivo.workflows.model.workflows.{ModelCallMicroflowTask, ModelUserTask}

case class WorkflowTaskDefinition(modelId: UUID, name: String) {
  /**
   * Looks up this task's modelId in the definition's idMapping; throws IllegalStateException when
   * no entry exists for it.
   */
  def id(workflowDefinition: WorkflowDefinition): EntityId = {
    workflowDefinition
      .idMapping
      .getOrElse(modelId, throw new IllegalStateException("Task id cannot be retrieved, workflow not persisted yet?"))
  }
}

object WorkflowTaskDefinition {
  def apply(task: ModelUserTask): WorkflowTaskDefinition = {
    WorkflowTaskDefinition(
      modelId = task.getId,
      name = task.getCaption
    )
  }

  /**
   * Copies the same two fields as the user-task factory, so the result does not record which kind
   * of task it came from.
   */
  def apply(task: ModelCallMicroflowTask): WorkflowTaskDefinition = {
    WorkflowTaskDefinition(
      modelId = task.getId,
      name = task.getCaption
    )
  }
}
