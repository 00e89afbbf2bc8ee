/*
 * Wraps a user-task object for the public API and passes each operation to the workflow actions of
 * the implicit WorkflowComponent, under the implicit context. Completing the task and opening its
 * page turn a Left error into a thrown DravivoRuntimeException. The owning workflow is wrapped in
 * a WorkflowAdapter.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.internal.EitherOps.EitherOps
import com.dravivo.workflows.{UserTask, UserTaskCompletionType, Workflow}

case class UserTaskAdapter(private var userTask: IDravivoObject)
                                            (implicit context: IContext, workflowComponent: WorkflowComponent) extends UserTask with PublicApiUtils {
  override def getDravivoObject(): IDravivoObject = userTask

  override def complete(outcome: String): Unit = {
    // A Left error message from setUserTaskOutcome is rethrown as a DravivoRuntimeException, so
    // callers see a failure rather than a silent result.
    workflowComponent.workflowActions.setUserTaskOutcome(context, userTask, outcome).rightOrElse(error => throw new DravivoRuntimeException(error))
  }

  override def openPage(): Unit = {
    // By default the task is assigned to the user when the page opens, and openWhenAssigned is
    // false.
    openPage(assignOnOpen = true, openWhenAssigned = false)
  }

  override def openPage(assignOnOpen: Boolean, openWhenAssigned: Boolean): Unit = {
    // Opening a page needs a ClientContext; any other context type throws before openUserTask is
    // called.
    context match {
      case clientContext: ClientContext =>
        workflowComponent.workflowActions.openUserTask(clientContext, getDravivoObject(), assignOnOpen, openWhenAssigned).rightOrElse(error => throw new DravivoRuntimeException(error))
      case _ => throw new DravivoRuntimeException("Client context is needed for opening a workflow page via API")
    }
  }

  override def getWorkflow(): Workflow = {
    val workflow = workflowComponent.workflowActions.getWorkflowFromUserTask(context, userTask)
    new WorkflowAdapter(workflow)
  }

  override def getCompletionType(): UserTaskCompletionType = {
    val completionType = userTask.getValue[String](context, "CompletionType")
    // The stored "CompletionType" string is compared with each enum value's getValue; if none
    // matches, the exception names the unmapped string.
    UserTaskCompletionType.values.find(e => e.getValue == completionType).getOrElse(throw new DravivoRuntimeException(s"User task completion type $completionType could not be mapped"))
  }
}
