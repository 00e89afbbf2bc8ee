/*
 * Runs a workflow's start activity, which does no work of its own: every call, whatever the
 * transaction, workflow or activity state, continues to the definition's next activity.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.StartWorkflowActivityDefinition
import com.dravivo.workflows.external.Transaction
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.instance.WorkflowActivity

case class StartWorkflowActivity(activityDefinition: StartWorkflowActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    WorkflowActivityExecutionResult.Continue(activityDefinition.next)
  }
}
