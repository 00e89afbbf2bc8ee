/*
 * Keys for constants read from a workflow runtime operation; the set-outcome executor reads its
 * outcome under OUTCOME.
 */
package com.dravivo.workflows.external.runtimeintegration.client

object WorkflowRuntimeOperationConstants {
  val WORKFLOW_NAME = "WorkflowName"
  val OUTCOME = "Outcome"
  val PAGE_NAME = "PageName"
  val PARAMETER_NAME = "ParameterName"
  val LOCATION = "Location"
  val ASSIGN_ON_OPEN = "AssignOnOpen"
  val OPEN_WHEN_ASSIGNED = "OpenWhenAssigned"
}
