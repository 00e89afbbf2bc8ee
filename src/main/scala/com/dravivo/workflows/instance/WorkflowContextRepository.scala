/*
 * Loads workflow contexts from storage, either directly by context id or by first loading a
 * workflow and following the context id it holds.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.external.{WorkflowStorageRepository, EntityId, ExecutionContext}
import com.dravivo.workflows.instance.domainmodel._

class WorkflowContextRepository(workflowStorageRepository: WorkflowStorageRepository) {
  /**
   * Two storage reads in sequence; the result is empty if either the workflow or the context it
   * references is missing.
   */
  def getContextByWorkflow(context: ExecutionContext, workflowId: EntityId): Option[WorkflowContext] =
    workflowStorageRepository
      .retrieveById(context, workflowId)
      .map(entity => new WorkflowEntity(entity).getContextId)
      .flatMap(contextId => getContext(context, contextId))

  def getContext(context: ExecutionContext, id: EntityId): Option[WorkflowContext] =
    workflowStorageRepository
      .retrieveById(context, id)
      .map(entity => new WorkflowContext(new WorkflowContextEntity(entity)))
}
