/*
 * Declares what callers can do with one running workflow: read or replace its context object,
 * pause, restart, retry or abort it, lock its definition, and inspect its current activities.
 */
package com.dravivo.workflows

import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * A workflow instance, as the public API hands it out.
 */
trait Workflow {
  def getDravivoObject(): IDravivoObject

  def getWorkflowContext(): IDravivoObject

  def setWorkflowContext(contextObject: IDravivoObject): Unit

  def pause(): Unit

  def unpause(): Unit

  def restart(): Unit

  def retry(): Unit

  def abort(reason: String): Unit

  def markAsResolved(): Unit

  def openPage(): Unit

  def lockDefinition(pauseAllWorkflows: Boolean): Unit

  def unlockDefinition(resumeAllPausedWorkflows: Boolean): Unit

  def canRestart(): Boolean

  def canContinue(): Boolean

  def state(): WorkflowState

  def getCurrentActivities(): java.util.Collection[_ <: WorkflowActivity]

  /**
   * Jumping starts here: prepareJumpTo gives a builder, each jumpActivityTo returns a new builder,
   * and applyJumpTo applies the jumps and returns the resulting Workflow.
   */
  def getJumpToOptions(): JumpToOptions
}
