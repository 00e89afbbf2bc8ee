/*
 * Reacts to a workflow's state change by loading the workflow, choosing its on-state-changed
 * microflow (from the definition's current model, or the injected default when only a description
 * is available) and running it inside a transaction. After the call, the workflow's processing
 * state is rewritten from a fresh read, and a workflow still in progress is actuated again through
 * the backend. Lookup errors, a missing handler or an exception from the call end as a Left, which
 * is then stored by marking the workflow Failed. The trait at the end is the single
 * microflow-execution dependency this class uses.
 */
package com.dravivo.workflows.external.actions

import java.util.Date

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.MicroflowCallSettings
import com.dravivo.workflows.definition.WorkflowDefinition
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.WorkflowState._
import com.dravivo.workflows.instance._
import com.dravivo.workflows.internal.EitherOps._

import scala.util.Try

/**
  * Handles the on-state-changed event of a workflow by running the configured on-state-changed microflow.
  */
class WorkflowActions(
                       logger: Logger,
                       backend: Backend,
                       transactionManager: TransactionManager,
                       workflowRepository: WorkflowRepository,
                       microflowCaller: MicroflowCallerForWorkflowActions,
                       defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings]
                     ) {

  /**
   * Any Left is recorded in its own transaction with processing state OnStateChangeHandled. If
   * storing fails, for example because the workflow is already failed, only a warning is logged
   * and the original error is not rethrown.
   */
  def handleOnStateChangedEvent(workflowContext: ExecutionContext, workflowId: EntityId): Unit = {
    val actionResult = workflowRepository.getWorkflow(workflowContext, workflowId)
      .leftMap(message => new DravivoRuntimeException(s"Error while executing user-targeting-microflow: $message"))
      .flatMap(workflow => runOnStateChangedEventMicroflow(workflowContext, workflow))

    actionResult.left.foreach(t => {
      transactionManager.withTransaction(workflowContext) { transaction =>
        storeFailure(transaction, workflowId, t.getMessage, WorkflowProcessingState.OnStateChangeHandled) match {
          case Right(_) => logger.error(s"Error while executing on-state-changed microflow: ${t.getMessage}.", t)
          case Left(m) => logger.warn(s"Error while storing failure during executing on-state-changed microflow ignored. Reason: $m", t)
        }
      }
    })
  }

  private def runOnStateChangedEventMicroflow(
                                       workflowContext: ExecutionContext,
                                       workflow: Workflow): Either[Throwable, Unit] = {
    // These are lazy, so the description strings are built only when a log line or an error
    // message actually needs them.
    lazy val descWithoutState = s"on-state-changed microflow for ${workflow.describe}"
    lazy val desc = s"$descWithoutState in state ${workflow.state}"
    // With neither a definition nor a configured default handler, the result is a Left, and no
    // transaction is opened.
    val callSettingsEither = workflow.eitherDescriptionOrDefinition match {
      case Left(_) => defaultWorkflowOnStateChangeHandler.toRight(
        new DravivoRuntimeException(s"${desc.capitalize} is not configured.")
      )
      case Right(wd: WorkflowDefinition) => wd.currentModel.onStateChanged.toRight(
        new DravivoRuntimeException(s"${desc.capitalize} is not configured.")
      )
    }
    callSettingsEither.flatMap { callSettings =>
      logger.debug(s"Starting $desc.")
      Try {
        transactionManager.withTransaction(workflowContext) { transaction =>
          val variableMap = WorkflowVariableMap.createFullMap(workflow)
          microflowCaller.executeMicroflow(workflowContext, variableMap, callSettings)
          // An in-progress workflow becomes OnStateChangeHandled; every other state becomes Ready.
          // The Boolean result reports whether the freshly read workflow is in progress.
          val triggerWorkflow = changeProcessingState(
            transaction,
            workflow.id,
            if (workflow.state.isInProgress) WorkflowProcessingState.OnStateChangeHandled else WorkflowProcessingState.Ready
          )
          triggerWorkflow match {
            case Right(_) => logger.trace(s"${desc.capitalize} completed successfully.")
            case Left(msg) => logger.warn(s"Putting workflow into progress after executing $desc failed. Reason: $msg")
          }
          // A Left from the update counts as false here, so a failed update never re-actuates the
          // workflow.
          if (triggerWorkflow.getOrElse(false)) {
            // workflow was in progress, so we need to trigger it again
            backend.actuateWorkflow(transaction, workflow)
          }
        }
      }.recover {
        // This applies only to workflows already in Failed state. The exception is logged rather
        // than stored, the processing state is reset to Ready in a new transaction, and the result
        // is Right, so the caller does not record a second failure.
        case e: Throwable if workflow.state.isFailed =>
          logger.error(s"Exception while executing $descWithoutState is not stored on workflow as this execution was already processing a failure.", e)
          transactionManager.withTransaction(workflowContext) { transaction =>
            changeProcessingState(transaction, workflow.id, WorkflowProcessingState.Ready)
          }
          ()
      }.toEither
    }
  }

  private def changeProcessingState(
                                     transaction: Transaction,
                                     workflowId: EntityId,
                                     processingState: WorkflowProcessingState): Either[String, Boolean] = {
    for {
      // The row is read again with lockForUpdate set before the copy is written back. The returned
      // flag comes from this read, not from the caller's earlier snapshot.
      workflow <- workflowRepository.getWorkflow(transaction.transactionContext, workflowId, lockForUpdate = true)
    } yield {
      workflowRepository.persistWorkflow(transaction, workflow.copy(
        processingState = processingState
      ))
      // We indicate the workflow is in progress to allow the caller to trigger it again.
      workflow.state.isInProgress
    }
  }

  private def storeFailure(
                            transaction: Transaction,
                            workflowId: EntityId,
                            reason: String,
                            processingState: WorkflowProcessingState): Either[String, Unit] = {
    // An already-failed workflow yields a Left, so an existing failure reason is never
    // overwritten. Otherwise the workflow is saved as Failed(reason) and then actuated.
    for {
      workflow <- workflowRepository.getWorkflow(transaction.transactionContext, workflowId)
        .toLeftWhen({ case w if w.state.isFailed =>
          s"${w.describe} is already failed."
        })
    } yield {
      workflowRepository.persistWorkflow(transaction, workflow.copy(
        state = Failed(reason),
        processingState = processingState
      ))
      backend.actuateWorkflow(transaction, workflow)
    }
  }
}

/**
 * runOnStateChangedEventMicroflow wraps the call in Try, so implementations signal failure by
 * throwing.
 */
trait MicroflowCallerForWorkflowActions {
  def executeMicroflow(executionContext: ExecutionContext, variableMap: VariableMap, microflowCallSettings: MicroflowCallSettings): Unit
}
