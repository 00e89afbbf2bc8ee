package com.dravivo.workflows

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * The public API of the workflow engine, as a service for other components.
 */
trait Workflows {
  def instantiate(context: IContext, workflowName: String, workflowContext: IDravivoObject): Workflow

  def getWorkflow(context: IContext, workflow: IDravivoObject): Workflow

  def lockWorkflowDefinition(context: IContext, workflowName: String, pauseAllWorkflows: Boolean): Unit

  def unlockWorkflowDefinition(context: IContext, workflowName: String, resumeAllPausedWorkflows: Boolean): Unit

  def getUserTask(context: IContext, userTask: IDravivoObject): UserTask
}
