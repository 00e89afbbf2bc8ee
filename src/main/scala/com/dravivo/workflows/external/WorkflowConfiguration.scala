/*
 * Exposes two workflow settings as abstract members for implementations to supply.
 */
package com.dravivo.workflows.external

trait WorkflowConfiguration {
  def maxActivityExecutions: Int
  def abortSubWorkflowsOnActivityAbort: Boolean
}
