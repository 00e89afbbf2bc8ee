/*
 * Ends the workflow: whatever state the activity is in, it logs success at debug level and returns
 * EndWorkflow without using the transaction.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.external.{Logger, Transaction}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

case class EndWorkflowActivity(logger: Logger) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    logger.debug(s"Finished ${workflow.describe} successfully.")
    WorkflowActivityExecutionResult.EndWorkflow
  }
}
