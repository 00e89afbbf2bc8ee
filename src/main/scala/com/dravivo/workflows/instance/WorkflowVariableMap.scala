/*
 * Builds named variable maps for a workflow: the user-task map holds the workflow, current task
 * and context entries, the full map drops the task, and the limited map holds only a given
 * context.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.external.{EntityInstance, VariableMap}
import com.dravivo.workflows.tasks.UserTask

object WorkflowVariableMap {
  val WorkflowVariableName    = "WorkflowInstance"
  val ContextVariableName     = "WorkflowContext"
  val CurrentTaskVariableName = "CurrentTask"

  /**
   * An absent context still gets its key, with a null value.
   */
  def createUserTaskMap(workflow: Workflow, userTask: UserTask): VariableMap = {
    VariableMap(
      WorkflowVariableName    -> workflow.entityInstance,
      CurrentTaskVariableName -> userTask.entityWrapper.entityInstance,
      ContextVariableName     -> workflow.maybeContextObject.orNull
    )
  }

  def createFullMap(workflow: Workflow): VariableMap =
    VariableMap(
      WorkflowVariableName -> workflow.entityInstance,
      ContextVariableName  -> workflow.maybeContextObject.orNull
    )

  def createLimitedMap(contextObject: EntityInstance): VariableMap =
    VariableMap(
      ContextVariableName -> contextObject
    )
}
