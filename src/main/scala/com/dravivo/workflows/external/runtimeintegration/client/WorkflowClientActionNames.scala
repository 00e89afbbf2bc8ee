/*
 * Fixed client action names; the set-task-outcome executor takes its name from here.
 */
package com.dravivo.workflows.external.runtimeintegration.client

object WorkflowClientActionNames {
  val CallWorkflow = "callWorkflow"
  val SetTaskOutcome = "setTaskOutcome"
  val OpenUserTask = "openUserTask"
  val OpenWorkflow = "openWorkflow"
}
