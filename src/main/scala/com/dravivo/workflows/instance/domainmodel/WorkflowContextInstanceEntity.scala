/*
 * Keeps the System.WorkflowContext entity name as a constant and wraps an EntityInstance, with
 * getId returning the wrapped instance's id unchanged.
 */
package com.dravivo.workflows.instance.domainmodel

import com.dravivo.workflows.external.{EntityId, EntityInstance}

object WorkflowContextInstanceEntity {
  val Entity = "System.WorkflowContext"
}

/** Wrapper around a [[EntityInstance]] with entity System.WorkflowContext.
  */
case class WorkflowContextInstanceEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id
}
