package com.dravivo.workflows

import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * A user task of a workflow, as the public API hands it out.
 */
trait UserTask {
  def getDravivoObject(): IDravivoObject

  def complete(outcome: String): Unit

  def openPage(): Unit

  def openPage(assignOnOpen: Boolean, openWhenAssigned: Boolean): Unit

  def getWorkflow(): Workflow

  def getCompletionType(): UserTaskCompletionType
}
