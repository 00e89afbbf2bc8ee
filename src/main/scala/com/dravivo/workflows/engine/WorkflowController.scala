/*
 * Creates workflow instances from a named definition and advances an existing instance by one run,
 * each inside a transaction from the transaction manager. Instantiation builds the instance
 * through the factory, persists it, and can hand it to the backend for actuation. A run loads the
 * instance for update and initialises it through the state processor and versioning. It executes
 * the instance only on a Continue instruction whose state is InProgress; every other outcome is
 * saved only if it changed.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.definition.{WorkflowDefinition, WorkflowDefinitionRepository}
import com.dravivo.workflows.engine.versioning.WorkflowVersioning
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.{Workflow, WorkflowRepository, WorkflowState}
import com.dravivo.workflows.internal.EitherOps._

class WorkflowController(
  logger: Logger,
  transactionManager: TransactionManager,
  workflowDefinitionRepository: WorkflowDefinitionRepository,
  workflowRepository: WorkflowRepository,
  workflowExecutor: WorkflowExecutor,
  workflowVersioning: WorkflowVersioning,
  workflowStateProcessor: WorkflowStateProcessor,
  workflowFactory: WorkflowFactory,
  backend: Backend,
  translatableTexts: TranslatableTexts) {

  def instantiateWorkflow(
    context: ExecutionContext,
    workflowName: String,
    workflowContext: EntityInstance,
    actuateWorkflow: Boolean = true): Either[String, Workflow] = {

    // The definition is looked up before the transaction opens, so the lookup is not part of it.
    val definition = workflowDefinitionRepository.getWorkflowDefinition(workflowName)

    transactionManager.withTransaction(context) { implicit transaction =>
      // A factory refusal because the definition is locked becomes a translated message in the
      // Left.
      workflowFactory.createWorkflow(context, definition, workflowContext)
        .leftMap { case FailedDueToLockedDefinition => translatableTexts.cantInstantiateWorkflowDefinitionLocked.translate(context) }
        .map { workflowInstance =>
          val workflow = workflowRepository.persistWorkflow(transaction, workflowInstance)
          // When actuateWorkflow is false, the workflow is persisted but not handed to the
          // backend.
          if (actuateWorkflow) backend.actuateWorkflow(transaction, workflow)
          logger.debug(s"Instantiated and actuated ${workflow.describe}.")
          workflow
        }
    }
  }

  def run(context: ExecutionContext, id: EntityId): Either[String, Workflow] = {
    transactionManager.withTransaction(context) { implicit transaction =>
      for {
        // lockForUpdate asks for the stored instance to be locked, since it is rewritten later in
        // the same transaction.
        workflow <- workflowRepository.getWorkflow(context, id, lockForUpdate = true, allowNonExistingDefinition = true)
      } yield {
        val result = for {
          processedWorkflow <- workflowStateProcessor.init(transaction, workflow)
        } yield
          workflowVersioning.handleVersioning(transaction.transactionContext, processedWorkflow)

        // Only persist when the state processing changed the workflow
        def keep(updatedWorkflow: Workflow) =
          // The comparison is against the instance as loaded, before init and versioning ran.
          if (workflow != updatedWorkflow) workflowRepository.persistWorkflow(transaction, updatedWorkflow)
          else updatedWorkflow

        result.instruction match {
          case Continue(workflow) if workflow.state == WorkflowState.InProgress =>
            logger.debug(s"Starting execution of ${workflow.describe}.")
            val executedWorkflow = workflowStateProcessor.processState(
              transaction,
              workflowExecutor.execute(transaction, workflow))

            val persistedWorkflow = workflowRepository.persistWorkflow(transaction, executedWorkflow)

            logger.debug(s"Stopped execution of ${persistedWorkflow.describe} with state ${persistedWorkflow.state}.")

            // Once the child can no longer run, its parent, if any, is actuated.
            if (!persistedWorkflow.state.isRunnable) {
              persistedWorkflow.parentWorkflowId.foreach(backend.actuateWorkflowById(transaction, _))
            }

            persistedWorkflow

          case Continue(workflow) =>
            logger.debug(s"Skipping execution of ${workflow.describe} as state is ${workflow.state}.")
            keep(workflow)

          case Skip(workflow) =>
            logger.trace(s"Skipping execution of ${workflow.describe} as state is ${workflow.state} (${workflow.processingState}).")
            keep(workflow)
        }
      }
    }
  }
}
