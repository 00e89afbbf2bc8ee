/*
 * Records a chosen outcome on a user task and then resumes the workflow the task belongs to.
 * setOutcome loads the workflow instance, keeps only the text after the last dot of the given
 * outcome, and checks it with validateOutcome. Only after the checks pass does it persist a copy
 * of the task carrying that outcome inside a transaction, so a rejected outcome writes nothing.
 * The workflow trigger fires last, after withTransaction has returned.
 */
package com.dravivo.workflows.usertask

import com.dravivo.shared.util.StringUtils.substringAfterLast
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.UserTaskActivityDefinition
import com.dravivo.workflows.external.{TransactionManager, WorkflowContext, WorkflowTrigger}
import com.dravivo.workflows.instance.{WorkflowInstance, WorkflowInstanceRepository}

class UserTaskService(transactionManager: TransactionManager,
                      userTaskRepository: UserTaskRepository,
                      workflowInstanceRepository: WorkflowInstanceRepository,
                      workflowTrigger: WorkflowTrigger) {

  def setOutcome(context: WorkflowContext, userTask: UserTaskInstance, outcome: String): Unit = {
    val workflowInstance = workflowInstanceRepository.getWorkflow(context, userTask.workflowId)
      .getOrElse(throw new DravivoRuntimeException("Cannot find corresponding workflow instance!"))
    val outcomeName = substringAfterLast(outcome, ".")
    // Validation runs before the transaction opens, so any thrown exception leaves the repository
    // untouched.
    validateOutcome(workflowInstance, userTask, outcomeName)
    transactionManager.withTransaction(context, transaction => {
      userTaskRepository.persistUserTask(transaction, userTask.copy(outcome = Some(outcomeName)))
    })
    // Runs outside the transaction.
    workflowTrigger.triggerWorkflow(context, workflowInstance)
  }

  private def validateOutcome(workflow: WorkflowInstance, userTask: UserTaskInstance, outcome: String): Unit = {
    // A task takes an outcome only once; a second call fails here even with the same value.
    if (userTask.outcome.isDefined) {
      throw new DravivoRuntimeException("Outcome is already set for this user task!")
    }      
    // contains on the Option is false when the current activity has no user task id, so that case
    // is rejected too.
    if (!workflow.current.userTaskInstanceId.contains(userTask.id)) {
      throw new DravivoRuntimeException("Cannot set outcome for user task that is not the current activity of the workflow")
    }
    workflow.current.definition match {
      case activityDef: UserTaskActivityDefinition => {
        // Exact, case-sensitive match of the stripped outcome name against each outgoing flow's
        // outcome.
        if (!activityDef.outgoingFlows.exists(flow => {
          flow.outcome == outcome
        })) throw new DravivoRuntimeException(s"Invalid outcome '$outcome' for this user task")
      }
      case _ => throw new DravivoRuntimeException("Current activity is not a user task")
    }
  }

}
