package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.workflows.external.WorkflowContext
import com.dravivo.workflows.external.WorkflowTrigger
import com.dravivo.workflows.instance.WorkflowInstance

class DravivoWorkflowTrigger(core : ICore) extends WorkflowTrigger {

  override def triggerWorkflow(workflowContext: WorkflowContext, workflowInstance: WorkflowInstance): Unit = {
    // Runs the workflow through the user action registered under ExecutionActionName, passing only
    // the instance id as a Dravivo identifier.
    core.userActionCall(WorkflowExecutionAction.ExecutionActionName)
      .withParams(DravivoEntityId.getDravivoIdentifier(workflowInstance.id))
      .execute(DravivoWorkflowContext.runtimeContext(workflowContext))
  }

}
