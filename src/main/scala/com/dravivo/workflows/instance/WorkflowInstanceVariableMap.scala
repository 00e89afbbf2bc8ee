/*
 * Builds a VariableMap with one entry: the workflow context's entity instance under the key
 * "workflowContext".
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.external.VariableMap

object WorkflowInstanceVariableMap {
  def create(workflowInstance: WorkflowInstance): VariableMap =
    VariableMap(
      "workflowContext" -> workflowInstance.context.entityInstance
    )

  /**
   * Gives the same single-entry map, for callers that hold only the context.
   */
  def create(workflowContext: WorkflowContextInstance): VariableMap =
    VariableMap(
      "workflowContext" -> workflowContext.entityInstance
    )
}
