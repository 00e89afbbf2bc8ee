package com.dravivo.workflows.external.runtimeintegration

/**
 * Names of the queues used for workflow execution and default task execution.
 */
object WorkflowQueues {
  val WorkflowExecution = "System.DravivoWorkflows-WorkflowExecution"
  val DefaultTaskQueue = "System.DravivoWorkflows-DefaultTaskExecution"
}
