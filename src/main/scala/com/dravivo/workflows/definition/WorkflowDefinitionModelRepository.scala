/*
 * Holds model-only workflow definitions in memory, keyed by their own id, for lookup by id.
 */
package com.dravivo.workflows.definition

object WorkflowDefinitionModelRepository {
  def apply(workflowDefinitions: WorkflowDefinition[ModelOnlyId]*): WorkflowDefinitionModelRepository =
    // With duplicate ids, toMap keeps the last definition given.
    new WorkflowDefinitionModelRepository(workflowDefinitions.map(wf => (wf.id, wf)).toMap)
}

class WorkflowDefinitionModelRepository(private val workflowDefinitions: Map[ModelOnlyId, WorkflowDefinition[ModelOnlyId]]) {
  def getWorkflowDefinition(id: ModelOnlyId): Option[WorkflowDefinition[ModelOnlyId]] = workflowDefinitions.get(id)
}
