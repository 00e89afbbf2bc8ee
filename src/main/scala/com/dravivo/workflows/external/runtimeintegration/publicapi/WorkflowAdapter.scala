/*
 * Wraps a stored workflow object to implement the public Workflow API, forwarding each control
 * operation to workflowComponent.workflowActions along with the implicit context. Queries either
 * read attributes off the held object or resolve the runtime workflow instance from it, for
 * current activities and the definition name. The held object is a private var that only refresh
 * reassigns, so attribute reads reflect the last loaded snapshot until refresh is called.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import java.util

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.external.actions.JumpToDetails
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.{JumpToOptions, Workflow, WorkflowActivity}

import scala.jdk.CollectionConverters._

case class WorkflowAdapter(private var workflow: IDravivoObject)(implicit context: IContext, workflowComponent: WorkflowComponent) extends Workflow {

  override def getDravivoObject(): IDravivoObject = workflow

  /**
   * Reloads the object by its id; a null result keeps the previous object, so later calls still
   * have a workflow to act on.
   */
  def refresh(): Unit = {
    val refreshed = workflowComponent.core.retrieveId(context, workflow.getId)
    if (refreshed != null) this.workflow = refreshed
  }

  override def getWorkflowContext(): IDravivoObject = workflowComponent.workflowActions.getWorkflowData(context, workflow)

  override def setWorkflowContext(contextObject: IDravivoObject): Unit = workflowComponent.workflowActions.setWorkflowData(context, workflow, contextObject)

  override def pause(): Unit = workflowComponent.workflowActions.pauseWorkflow(context, workflow)

  override def unpause(): Unit = workflowComponent.workflowActions.unpauseWorkflow(context, workflow)

  override def restart(): Unit = workflowComponent.workflowActions.restartWorkflow(context, workflow)

  override def retry(): Unit = workflowComponent.workflowActions.retryWorkflow(context, workflow)

  override def abort(reason: String): Unit = workflowComponent.workflowActions.abortWorkflow(context, workflow, reason)

  /**
   * Resolving is carried out by continuing the workflow through continueWorkflow.
   */
  override def markAsResolved(): Unit = workflowComponent.workflowActions.continueWorkflow(context, workflow)

  override def openPage(): Unit = {
    // Opening a page needs a ClientContext, so any other context type throws, and an error result
    // from openWorkflow is rethrown with its message.
    context match {
      case clientContext: ClientContext =>
        workflowComponent.workflowActions.openWorkflow(clientContext, workflow)
          .rightOrElse(error => throw new DravivoRuntimeException(error))
      case _ => throw new DravivoRuntimeException("Client context is needed for opening a workflow page via API")
    }
  }

  /**
   * Locking goes through the qualified name of the instance's definition rather than through this
   * object, with the pause flag passed on unchanged.
   */
  override def lockDefinition(pauseAllWorkflows: Boolean): Unit = {
    val workflowInstance = workflowComponent.workflowActions.getWorkflowFromObject(context, workflow)
    workflowComponent.workflowActions.lockWorkflowDefinition(context, workflowInstance.definition.qualifiedName, pauseAllWorkflows)
  }

  override def unlockDefinition(resumeAllPausedWorkflows: Boolean): Unit = {
    val workflowInstance = workflowComponent.workflowActions.getWorkflowFromObject(context, workflow)
    workflowComponent.workflowActions.unlockWorkflowDefinition(context, workflowInstance.definition.qualifiedName, resumeAllPausedWorkflows)
  }

  override def canRestart(): Boolean = workflow.getValue[Boolean](context, "CanBeRestarted")

  override def canContinue(): Boolean = workflow.getValue[Boolean](context, "CanBeContinued")

  // Maps the stored state name onto the public enum value with the same name
  override def state(): com.dravivo.workflows.WorkflowState = {
    // A stored name that no enum value matches throws rather than returning a default.
    val state = workflow.getValue[String](context, "State")
    com.dravivo.workflows.WorkflowState.values().find(e => e.getValue == state)
      .getOrElse(throw new DravivoRuntimeException(s"Workflow state $state could not be mapped"))
  }

  /**
   * Each current activity is wrapped together with the resolved instance it came from.
   */
  override def getCurrentActivities(): util.Collection[_ <: WorkflowActivity] = {
    val workflowInstance = workflowComponent.workflowActions.getWorkflowFromObject(context, workflow)
    workflowInstance.current
      .map(a => WorkflowActivityAdapter(workflowInstance, a))
      .asJava
  }

  override def getJumpToOptions(): JumpToOptions = {
    val jumpToDetails: JumpToDetails = workflowComponent.workflowActions.generateJumpToDetails(context, workflow)
    // The adapter passes itself in, so the resulting options operate on this same workflow.
    JumpToOptionsAdapter(this, jumpToDetails)
  }

}
