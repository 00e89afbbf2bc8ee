/*
 * Read-only view of a stored workflow context, exposing only its id and entity instance.
 */
package com.dravivo.workflows.instance

import com.dravivo.workflows.external.{EntityId, EntityInstance}
import com.dravivo.workflows.instance.domainmodel.WorkflowContextEntity

/**
 * The wrapper stays private, so callers cannot reach it directly.
 */
case class WorkflowContext(private val entityWrapper: WorkflowContextEntity) {
  def id: EntityId = entityWrapper.getId
  def entityInstance: EntityInstance = entityWrapper.entityInstance
}
