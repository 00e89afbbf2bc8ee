package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.actionmanagement.UserActionParameters
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

object WorkflowExecutionAction {
  /**
   * Must equal the name DravivoWorkflowTrigger calls.
   */
  val ExecutionActionName = "__MxWorkflowExecutor__"
}

class WorkflowExecutionAction(workflowComponent: WorkflowComponent) {

  // Expects exactly one parameter: the identifier of the workflow to run
  def getUserAction: UserActionParameters => Unit = { params =>
    // Any parameter list other than a single identifier throws a MatchError, because there is no
    // fallback case.
    params.parameters.toList match {
      case List(workflowId: IDravivoIdentifier) =>
        workflowComponent.workflowsModule.controller
          .run(DravivoWorkflowContext.fromRuntimeContext(params.context), DravivoEntityId.fromDravivoIdentifier(workflowId))
    }
  }

}
