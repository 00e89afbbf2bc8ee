package com.dravivo.workflows.engine

import com.dravivo.workflows.external.{Backend, Logger, Transaction}
import com.dravivo.workflows.instance.{Workflow, WorkflowProcessingState}

/**
  * The workflow processor is able to perform a single processing step for a workflow instance, depending on its
  * current state. This class does not persist anything itself, it will return the updated workflow to be persisted.
  */
class WorkflowStateProcessor(logger: Logger, backend: Backend, hasAppLevelOnStateChange: Boolean) {

  /**
    * The WorkflowStateContainer contains any data that is necessary to execute this workflow processing step. It contains:
    *
    * - a Transaction to perform the updates to the graph
    * - a WorkflowStateProcessorResult holding the Workflow object with the updated state. Mapping over a container
    *   whose result is Skip leaves it unchanged; a Continue result is mapped and processed again.
    */
  case class WorkflowStateContainer(transaction: Transaction, instruction: WorkflowStateProcessorResult) {
    /**
     * Only a Continue result is mapped, and the changed workflow goes through state processing
     * again via init. A Skip result stops the chain, so later steps never run.
     */
    def map(fn: Workflow => Workflow) : WorkflowStateContainer = instruction match {
      case _: Skip => this
      case value: Continue => init(transaction, fn(value.workflow))
    }
  }

  def init(transaction: Transaction, workflow: Workflow) : WorkflowStateContainer =
    WorkflowStateContainer(transaction, processIntoResult(transaction, workflow))

  private def processIntoResult(transaction: Transaction, workflow: Workflow) : WorkflowStateProcessorResult = {
    workflow.processingState match {
      case WorkflowProcessingState.OnStateChange =>
        // If there is an app-level or model-level logic, we have to call microflows.
        if (hasAppLevelOnStateChange ||
          workflow.eitherDescriptionOrDefinition.exists(_.currentModel.onStateChanged.nonEmpty)) {
          // The event is queued in the caller's transaction. Handling it must later move the state
          // to OnStateChangeHandled before processing resumes.
          logger.trace(s"Queueing on-state-change for ${workflow.describe} in state ${workflow.state}")
          backend.actuateWorkflowOnStateChangedEvent(transaction, workflow)
          // Skip, because the workflow has to wait for the queued microflows.
          Skip(workflow.copy(processingState = WorkflowProcessingState.OnStateChangeHandling))
        } else {
          // If there are no microflows to call, processing is easy.
          Continue(workflow.copy(processingState = WorkflowProcessingState.Ready))
        }

      // The handlers are still running, so the workflow stays unchanged and waits.
      case WorkflowProcessingState.OnStateChangeHandling =>
        Skip(workflow)
      case WorkflowProcessingState.OnStateChangeHandled =>
        Continue(workflow.copy(processingState = WorkflowProcessingState.Ready))

      case WorkflowProcessingState.Ready =>
        Continue(workflow)
    }
  }

  /**
   * Runs one step and returns the workflow for both Skip and Continue. The caller must persist it.
   */
  def processState(transaction: Transaction, workflow: Workflow) : Workflow = {
    processIntoResult(transaction, workflow).workflow
  }
}
