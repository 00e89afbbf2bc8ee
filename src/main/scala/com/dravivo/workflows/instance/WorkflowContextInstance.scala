package com.dravivo.workflows.instance

import com.dravivo.workflows.external.{EntityId, EntityInstance}
import com.dravivo.workflows.instance.domainmodel.WorkflowContextInstanceEntity

/**
  * An instance of an entity that is the subject of the workflow.
  */
case class WorkflowContextInstance(private val entityWrapper: WorkflowContextInstanceEntity) {
  /**
   * Both accessors read through the wrapped entity on every call; this class stores nothing else.
   */
  def id: EntityId = entityWrapper.getId

  def entityInstance: EntityInstance = entityWrapper.entityInstance
}
