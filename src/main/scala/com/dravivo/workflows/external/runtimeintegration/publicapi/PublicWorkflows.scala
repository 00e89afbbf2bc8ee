/*
 * OSGi component that serves the public Workflows API by delegating to the injected
 * WorkflowComponent. Starting workflows and locking or unlocking definitions go to its
 * workflowActions. Existing workflow and user-task objects are only wrapped in adapters that carry
 * the caller's context and this same component.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.{UserTask, Workflow, Workflows}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component
class PublicWorkflows @Activate()(
                                   @Reference workflowComponent: WorkflowComponent
                                 ) extends Workflows {
  override def instantiate(context: IContext, workflowName: String, workflowContext: IDravivoObject): Workflow = {
    // The object that callWorkflow returns is wrapped the same way getWorkflow wraps an existing
    // one.
    val dravivoObject = workflowComponent.workflowActions.callWorkflow(context, workflowName, workflowContext)
    WorkflowAdapter(dravivoObject)(context, workflowComponent)
  }

  override def getWorkflow(context: IContext, workflow: IDravivoObject): Workflow = {
    WorkflowAdapter(workflow)(context, workflowComponent)
  }

  override def lockWorkflowDefinition(context: IContext, workflowName: String, pauseAllWorkflows: Boolean): Unit =
    workflowComponent.workflowActions.lockWorkflowDefinition(context, workflowName, pauseAllWorkflows)

  override def unlockWorkflowDefinition(context: IContext, workflowName: String, resumeAllPausedWorkflows: Boolean): Unit =
    workflowComponent.workflowActions.unlockWorkflowDefinition(context, workflowName, resumeAllPausedWorkflows)

  override def getUserTask(context: IContext, userTask: IDravivoObject): UserTask =
    UserTaskAdapter(userTask)(context, workflowComponent)
}
