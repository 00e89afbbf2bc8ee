/*
 * Locks or unlocks a workflow definition by saving a changed copy through both the storage entity
 * update and the definition repository, and can then queue a pause or resume for its workflow
 * instances. Bulk pause and resume query instance ids by definition and state, split them into
 * batches, and hand each batch to the backend trigger. Explicit id lists instead go through the
 * workflow service one id at a time, returning one result per id.
 */
package com.dravivo.workflows.external.actions

import com.dravivo.workflows.definition.WorkflowDefinitionDatabaseRepository.getAndUpdateWorkflowDefinitionEntity
import com.dravivo.workflows.definition.{WorkflowDefinition, WorkflowDefinitionRepository}
import com.dravivo.workflows.external.Backend
import com.dravivo.workflows.external.actions.WorkflowDefinitionService.calculateBatchSize
import com.dravivo.workflows.external.actions.WorkflowService.ErrorOrWorkflowElements
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity.WorkflowState
import com.dravivo.workflows.external.{EntityId, Logger, Transaction, WorkflowStorageRepository}

class WorkflowDefinitionService(logger: Logger, backend: Backend,
                                workflowDefinitionRepository: WorkflowDefinitionRepository,
                                workflowStorageRepository: WorkflowStorageRepository,
                                workflowService: WorkflowService) {

  /**
   * The locked copy is saved to storage before the repository, and it is the copy that is
   * returned, so callers should use the result rather than the definition they passed in.
   */
  def lockWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition, pauseAll: Boolean): WorkflowDefinition = {
    logger.debug("Locking workflow definition..")
    val lockedDefinition = definition.copy(locked = true)
    getAndUpdateWorkflowDefinitionEntity(transaction, workflowStorageRepository, lockedDefinition)
    workflowDefinitionRepository.updateWorkflowDefinition(lockedDefinition)
    logger.debug("Workflow definition locked successfully.")

    // Instances that are in progress, incompatible or already paused are queued for pausing; only
    // the definition's id is used.
    if (pauseAll) {
      pauseAllWorkflows(transaction, definition)
    }
    lockedDefinition
  }

  def unlockWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition, resumeAll: Boolean): WorkflowDefinition = {
    logger.debug("Unlocking workflow definition..")
    val unlockedDefinition = definition.copy(locked = false)
    getAndUpdateWorkflowDefinitionEntity(transaction, workflowStorageRepository, unlockedDefinition)
    workflowDefinitionRepository.updateWorkflowDefinition(unlockedDefinition)
    logger.debug("Workflow definition unlocked successfully.")

    // Only instances in the Paused state are queued for resuming.
    if (resumeAll) {
      resumeAllWorkflows(transaction, definition)
    }
    unlockedDefinition
  }

  /**
   * Results keep the order of workflowIds, with one entry per id; an empty list gives an empty
   * result.
   */
  def pauseWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]): Seq[ErrorOrWorkflowElements] =
    apply(transaction, workflowIds)(workflowService.pauseWorkflow(_, _))

  def resumeWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]): Seq[ErrorOrWorkflowElements] =
    apply(transaction, workflowIds)(workflowService.unpauseWorkflow(_, _))

  private def pauseAllWorkflows(transaction: Transaction, definition: WorkflowDefinition): Unit = {
    logger.debug("Pausing all running workflow instances due to workflow definition lock.")
    apply(transaction,
      definition.id,
      List(WorkflowState.InProgress, WorkflowState.Incompatible, WorkflowState.Paused)
    )(backend.triggerPauseWorkflows(transaction, _))
    logger.debug("Pausing of all running workflow instances queued successfully.")
  }

  private def resumeAllWorkflows(transaction: Transaction, definition: WorkflowDefinition): Unit = {
    logger.debug("Resuming all paused workflow instances due to workflow definition unlock.")
    apply(transaction, definition.id, List(WorkflowState.Paused))(backend.triggerResumeWorkflows(transaction, _))
    logger.debug("Resuming of all paused workflow instances queued successfully.")
  }

  private def apply(transaction: Transaction, workflowIds: Seq[EntityId])(op: (Transaction, EntityId) => ErrorOrWorkflowElements): Seq[ErrorOrWorkflowElements] =
    workflowIds.map(workflowId => op(transaction, workflowId))

  /**
   * Queries the matching instance ids, then calls op once per batch; with no matching ids, grouped
   * yields nothing and op is never called.
   */
  private def apply(transaction: Transaction, definitionInstanceId: EntityId, expectedStates: List[WorkflowState.WorkflowState])(op: Seq[EntityId] => Unit): Unit = {
    val workflowIds = WorkflowEntity.queryInstanceIdsForDefinition(workflowStorageRepository, transaction.transactionContext, definitionInstanceId, expectedStates)
    workflowIds
      .grouped(calculateBatchSize(workflowIds.length))
      .foreach(op(_))
  }
}

object WorkflowDefinitionService {
  val MaxTaskBatchSize = 200 // You want to run at most this many task...
  val MinBatchSize = 5 // ... but don't run batches smaller than this.

  /**
   * Integer division makes small counts fall back to the minimum, which also keeps the size
   * positive as grouped requires. For example, 40 ids give max(5, 0) = 5, so 8 batches of 5;
   * 100000 ids give 500 per batch, so 200 batches.
   */
  def calculateBatchSize(workflowCount: Int): Int =
    math.max(MinBatchSize, workflowCount / MaxTaskBatchSize)
}
