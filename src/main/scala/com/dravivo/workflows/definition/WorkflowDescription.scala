/*
 * Wraps a workflow definition entity, reading its id, name and title through the entity's getters
 * on each call and joining them into a display string.
 */
package com.dravivo.workflows.definition

import com.dravivo.workflows.definition.domainmodel.WorkflowDefinitionEntity
import com.dravivo.workflows.external.EntityId

/**
 * Case-class equality and hashing compare the wrapped entity.
 */
case class WorkflowDescription(
    private val entity: WorkflowDefinitionEntity
) {
  def id: EntityId = entity.getId

  def name: String = entity.getName

  def title: String = entity.getTitle

  /**
   * Yields e.g. "Review (ID: '42' [ReviewFlow])".
   */
  override def toString(): String = s"$title (ID: '$id' [$name])"
}
