package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue._
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class OpenUserTaskAction(workflowComponent: WorkflowComponent, userTaskVariableName: String, assignOnOpen: Boolean, openWhenAssigned: Boolean) extends MicroflowAction {

  override def name: String = "OpenUserTask"

  override def inputVariableNames: Set[String] = Set(userTaskVariableName)

  override def execute(microflow: Microflow): Result = {

    // Only a client context can open a page
    microflow.getContext.asOptionOf[ClientContext].foreach(clientContext => {
      handleOpenUserTask(clientContext, microflow)
    })

    // The empty result is returned even without a client context, so calls from other contexts are
    // a silent no-op.
    Result.empty
  }

  private def handleOpenUserTask(clientContext: ClientContext, microflow: Microflow): Unit = {
    // A missing variable, or one toObject yields nothing for, fails with the fixed message; any
    // Left from openUserTask is also thrown as DravivoRuntimeException.
    microflow.getScope.getVariable(userTaskVariableName)
      .flatMap(toObject)
      .toRight("The user task page can't be opened as the user task variable is empty.")
      .flatMap(obj => workflowComponent.workflowActions.openUserTask(clientContext, obj, assignOnOpen, openWhenAssigned))
      .left.foreach(msg => throw new DravivoRuntimeException(msg))
  }
}
