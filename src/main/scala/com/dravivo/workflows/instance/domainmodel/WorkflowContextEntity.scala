/*
 * Wraps a raw entity instance as a workflow context and records that entity type's name.
 */
package com.dravivo.workflows.instance.domainmodel

import com.dravivo.workflows.external.{EntityInstance, EntityInstanceWrapper}

object WorkflowContextEntity {
  val Entity = "System.WorkflowContext"
}

case class WorkflowContextEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper
