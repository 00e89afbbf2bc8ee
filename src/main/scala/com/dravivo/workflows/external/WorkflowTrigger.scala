/*
 * One-method contract taking a context and instance, returning Unit, so its work is done through
 * side effects.
 */
package com.dravivo.workflows.external

import com.dravivo.workflows.instance.WorkflowInstance

trait WorkflowTrigger {

  def triggerWorkflow(workflowContext: WorkflowContext, workflowInstance: WorkflowInstance): Unit
}
