/*
 * Looks up an entity for a workflow context through the given WorkflowRepository and wraps any
 * match as a WorkflowContextInstance.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.external.{EntityId, WorkflowContext, WorkflowRepository}
import com.dravivo.workflows.instance.domainmodel.WorkflowContextInstanceEntity

/**
  * Retrieves context instances.
  */
class WorkflowContextInstanceRepository(workflowRepository: WorkflowRepository) {
  /**
   * Yields None whenever retrieveById does; otherwise the entity is wrapped twice.
   */
  def getContext(context: WorkflowContext, id: EntityId): Option[WorkflowContextInstance] =
    workflowRepository.retrieveById(context, id).map(entity => WorkflowContextInstance(WorkflowContextInstanceEntity(entity)))
}
