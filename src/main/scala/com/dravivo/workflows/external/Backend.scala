package com.dravivo.workflows.external

import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}
import com.dravivo.workflows.tasks.UserTask

/**
  * Trait for doing the action's business logic to the outside world.
  */
trait Backend {

  /**
    * Retrieve a bunch of persisted users ids.
    */
  def retrieveUserIdsUsingConstraint(context:ExecutionContext,
                                     xpathConstraint: String): List[EntityId]

  /**
    * Determine and jot down the target users of the task, so the given task is assigned to them, if applicable.
    */
  def actuateTargetUserDetermination(transaction: Transaction, task: UserTask)

  /**
    * Execute some provided task by this backend.
    */
  def actuateSystemTask(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity)

  /**
    * Actuate the creation of the given user task.
    */
  def actuateUserTaskOnCreatedEvent(transaction: Transaction, task: UserTask)

  /**
    * Actuate the state change of the given user task.
    */
  def actuateUserTaskOnStateChangedEvent(transaction: Transaction, task: UserTask)

  /**
    * Actuate the workflow on the event of a state change.
    */
  def actuateWorkflowOnStateChangedEvent(transaction: Transaction, workflow: Workflow)

  /**
    * Run the given workflow based on its ID.
    */
  def actuateWorkflowById(transaction: Transaction,
                          workflowId: EntityId,
                          logError: Boolean = true)

  /**
    * Notify the backend that the given workflows have been paused.
    */
  def actuatePauseWorkflows(transaction: Transaction, workflowIds :Seq[EntityId])

  /**
    * Notify the backend that the given workflows have been unpaused.
    */
  def actuateResumeWorkflows(transaction: Transaction, workflowIds :Seq[EntityId])

  /**
   * Forwards only workflow.id, so nothing else held on this Workflow object is passed along.
   * logError keeps its default of true, so callers that need failures left unlogged must call
   * actuateWorkflowById directly.
   */
  def actuateWorkflow(transaction: Transaction, workflow: Workflow): Unit = actuateWorkflowById(transaction, workflow.id)
}
