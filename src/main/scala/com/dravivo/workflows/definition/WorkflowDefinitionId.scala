/*
 * Workflow definition identifiers: a model-only qualified name or a database entity id.
 */
package com.dravivo.workflows.definition

import com.dravivo.workflows.external.EntityId

trait WorkflowDefinitionId

case class ModelOnlyId(qualifiedName: String) extends WorkflowDefinitionId

case class DatabaseVersionId(entityId: EntityId) extends WorkflowDefinitionId
