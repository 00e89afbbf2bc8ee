/*
 * Suspends a wait-for-notification activity on its first run and later moves the workflow on to
 * the definition's next activity. Whether to suspend or continue depends only on the activity's
 * state and whether it carries an action time.
 */
package com.dravivo.workflows.engine.activities

import java.util.Date
import com.dravivo.workflows.definition.activities.WaitForNotificationActivityDefinition
import com.dravivo.workflows.external.{ Logger, Transaction }
import com.dravivo.workflows.instance.WorkflowActivityState.{ ActivityStarted, ActivitySuspended }
import com.dravivo.workflows.instance.{ Workflow, WorkflowActivity }

case class WaitForNotificationActivity(logger: Logger, definition: WaitForNotificationActivityDefinition) extends WorkflowActivityExecutor {

  /**
   * Started with no action time gives Suspend. Suspended with an action time gives Continue. Any
   * other pair, such as Suspended with no time (still waiting) or Started with a time, falls to
   * NoOp.
   */
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = (activity.state, activity.actionTime) match {
    case (ActivityStarted(_), None) => {
      logger.debug(s"Suspending ${activity.definition.describe}, waiting for notification.")
      WorkflowActivityExecutionResult.Suspend
    }
    case (ActivitySuspended(_), Some(actionTime: Date)) => {
      logger.debug(s"Continuing ${activity.definition.describe} after notification at ${logger.formatTime(actionTime)}.")
      WorkflowActivityExecutionResult.Continue(definition.next)
    }
    case _ =>
      WorkflowActivityExecutionResult.NoOp
  }
}
