package com.dravivo.workflows

import java.util.Optional

/**
 * A current activity of a workflow, as the public API hands it out.
 */
trait WorkflowActivity {
  def getCaption(): String

  def getType(): WorkflowActivityType

  def getUserTask(): Optional[_ <: UserTask]

  def getSubWorkflow(): Optional[_ <: Workflow]

  def notifyActivity(): Boolean
}
