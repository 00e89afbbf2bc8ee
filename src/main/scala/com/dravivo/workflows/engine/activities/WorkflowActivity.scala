package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.{WorkflowActivityInstance, WorkflowInstance}

/**
  * Represents a runtime activity - something that will be executed at runtime against a workflow instance.
  */
trait WorkflowActivity {

  /**
   * Runs this activity for one activity instance of the given workflow instance, inside the
   * caller's transaction.
   */
  def execute(transaction: Transaction, workflowInstance: WorkflowInstance, activityInstance: WorkflowActivityInstance): WorkflowActivityExecutionResult
}
