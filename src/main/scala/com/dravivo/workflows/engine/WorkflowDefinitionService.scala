package com.dravivo.workflows.engine

import com.dravivo.workflows.definition.{WorkflowDefinition, WorkflowDefinitionDatabaseRepository, WorkflowDefinitionRepository}
import com.dravivo.workflows.external.{Backend, EntityId, Logger, Transaction, WorkflowStorageRepository}
import com.dravivo.workflows.instance.domainmodel.{WorkflowEntity => E}
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity.WorkflowState.WorkflowState

object WorkflowDefinitionService {

  import scala.math._
  private val MaxTaskBatchSize = 200
  private val MinBatchSize = 5

  /**
   * Integer division, floored at 5 so grouped never receives a zero size. Example: 300 ids give
   * max(5, 1) = 5 per batch; 10,000 ids give 50 per batch, which is 200 batches.
   */
  private def calculateBatchSize(workflowCount: Int) = max(MinBatchSize, workflowCount / MaxTaskBatchSize)
}

/**
  * Functionality around Workflow definitions
  */
class WorkflowDefinitionService(
  logger: Logger,
  backend: Backend,
  workflowDefinitionRepository: WorkflowDefinitionRepository,
  workflowStorageRepository: WorkflowStorageRepository,
  workflowService: WorkflowService) {

  /**
    * Lock the given Workflow definition, which means that:
    * * no new Workflows can be instantiated from that Definition
    * * when pauseAll is set, all in progress, incompatible or paused Workflows will be queued for pausing.
    *
    * @param definition a Workflow Definition to lock
    */
  def lockWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition,
                             pauseAll: Boolean): WorkflowDefinition = {
    logger.debug(s"Locking workflow definition..")
    val lockedDefinition = definition.copy(locked = true)
    // The stored entity is written before the repository copy, and both happen before any pausing
    // is queued.
    WorkflowDefinitionDatabaseRepository.getAndUpdateWorkflowDefinitionEntity(transaction, workflowStorageRepository, lockedDefinition)
    workflowDefinitionRepository.updateWorkflowDefinition(lockedDefinition)

    logger.debug(s"Workflow definition locked successfully.")

    if (pauseAll) {
      // Only the definition id is used from here on, so passing the pre-copy definition gives the
      // same result.
      pauseAllWorkflows(transaction, definition)
    }

    lockedDefinition
  }

  /**
    * Unlock the given Workflow definition, which means that:
    * * new Workflows can be instantiated from that Definition
    * * when resumeAll is set, all paused Workflows will be queued for resuming.
    *
    * @param definition a Workflow Definition to unlock
    */
  def unlockWorkflowDefinition(transaction: Transaction, definition: WorkflowDefinition, resumeAll: Boolean): WorkflowDefinition = {
    logger.debug(s"Unlocking workflow definition..")
    val unlockedDefinition = definition.copy(locked = false)
    // Same order as locking: stored entity first, then the repository copy, then resuming.
    WorkflowDefinitionDatabaseRepository.getAndUpdateWorkflowDefinitionEntity(transaction, workflowStorageRepository, unlockedDefinition)
    workflowDefinitionRepository.updateWorkflowDefinition(unlockedDefinition)

    logger.debug(s"Workflow definition unlocked successfully.")

    if (resumeAll) {
      resumeAllWorkflows(transaction, definition)
    }

    unlockedDefinition
  }

  def pauseWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]) = {
    // One call per id, and the results come back in input order.
    workflowIds map { workflowId => workflowService.pauseWorkflow(transaction, workflowId) }
  }

  def resumeWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]) = workflowIds map { workflowId => workflowService.unpauseWorkflow(transaction, workflowId) }

  private def pauseAllWorkflows(transaction: Transaction, definition: WorkflowDefinition): Unit = {
    logger.debug(s"Pausing all running workflow instances due to workflow definition lock.")
    def pauseInstances(workflowIds: Seq[EntityId]): Unit = backend.actuatePauseWorkflows(transaction, workflowIds)
    applyInBatches(
      transaction,
      definition.id,
      List(E.WorkflowState.InProgress, E.WorkflowState.Incompatible, E.WorkflowState.Paused)) {
      pauseInstances
    }
    logger.debug(s"Pausing of all running workflow instances queued successfully.")
  }

  private def resumeAllWorkflows(transaction: Transaction, definition: WorkflowDefinition): Unit = {
    logger.debug(s"Resuming all paused workflow instances due to workflow definition unlock.")
    def resumeInstances(workflowIds: Seq[EntityId]): Unit = backend.actuateResumeWorkflows(transaction, workflowIds)
    applyInBatches(transaction, definition.id, List(E.WorkflowState.Paused)) {
      resumeInstances
    }
    logger.debug(s"Resuming of all paused workflow instances queued successfully.")
  }

  /**
    * Retrieve the ids of Workflows associated with the WorkflowDefinition in the expected states and apply the
    * operation on them in batches.
    */
  private def applyInBatches(
    transaction: Transaction,
    definitionInstanceId: EntityId,
    expectedStates: List[WorkflowState])(op: (Seq[EntityId]) => Unit): Unit = {
    val workflowIds = E.queryInstanceIdsForDefinition(
      workflowStorageRepository,
      transaction.transactionContext,
      definitionInstanceId,
      expectedStates)

    val batchSize = WorkflowDefinitionService.calculateBatchSize(workflowIds.length)
    // With no matching ids, grouped yields no batches and op is never called.
    workflowIds.grouped(batchSize).foreach(op)
  }
}
