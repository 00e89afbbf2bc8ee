package com.dravivo.workflows.engine.activities

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.JumpToActivityDefinition
import com.dravivo.workflows.engine.activities.WorkflowActivityExecutionResult.Continue
import com.dravivo.workflows.external.{Logger, Transaction}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

case class JumpToActivity(logger: Logger, definition: JumpToActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    // The destination is looked up in the workflow's current model when this runs. If no activity
    // has that id, it throws DravivoRuntimeException rather than continuing.
    val destination = workflow.definition.currentModel.findActivity(_.id == definition.destinationId)
      .getOrElse(throw new DravivoRuntimeException(s"Can't find activity with id ${definition.destinationId} in ${workflow.describe}"))
    logger.debug(s"${workflow.describe} jumping to activity ${destination.describe}")
    Continue(destination)
  }
}
