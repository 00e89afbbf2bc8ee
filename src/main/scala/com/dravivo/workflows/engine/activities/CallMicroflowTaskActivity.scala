/*
 * Runs an activity that hands a system task to the backend and then waits for its outcome. In the
 * started state it actuates the task and suspends. In the suspended state it keeps suspending
 * until the activity has an outcome, then continues along the outgoing flow whose ID equals that
 * outcome's.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.external.{Backend, Logger, Transaction}
import com.dravivo.workflows.definition.activities.{CallMicroflowTaskActivityDefinition, OutcomeBasedFlow}
import com.dravivo.workflows.instance.{ActivityOutcome, Workflow, WorkflowActivity}
import com.dravivo.workflows.instance.WorkflowActivityState.{ActivityStarted, ActivitySuspended}

case class CallMicroflowTaskActivity(logger: Logger, backend: Backend, definition: CallMicroflowTaskActivityDefinition) extends WorkflowActivityExecutor {
  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    activity.state match {
      case _ : ActivityStarted => {
        backend.actuateSystemTask(transaction, workflow, activity)
        logger.debug(s"${workflow.describe} scheduled microflow execution task for activity '${definition.describe}'.")
        WorkflowActivityExecutionResult.Suspend
      }
      case _ : ActivitySuspended => {
        // An outcome whose ID matches no outgoing flow yields an Error carrying findOutcome's
        // message instead of a Continue.
        activity.outcome.map(findOutcome) match {
          case None => WorkflowActivityExecutionResult.Suspend
          case Some(Right(outcome)) => WorkflowActivityExecutionResult.Continue(outcome.next)
          case Some(Left(message)) => WorkflowActivityExecutionResult.Error(message)
        }
      }
      // Any other state leaves the activity as it is.
      case _ => WorkflowActivityExecutionResult.NoOp
    }
  }

  private def findOutcome(outcome: ActivityOutcome): Either[String, OutcomeBasedFlow] = {
    definition.outgoingFlows
      .find(_.id == outcome.id)
      .toRight(s"Cannot find outcome '${outcome.name}' (ID: ${outcome.id}) in the call microflow activity ${definition.describe}")
  }
}
