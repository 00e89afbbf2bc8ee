/*
 * Task wrapper for system tasks; construction throws IllegalArgumentException unless the
 * instance's entity type equals Entity.
 */
package com.dravivo.workflows.tasks.domainmodel

import com.dravivo.workflows.external.EntityInstance

object SystemTaskEntity {
  val Entity = "System.WorkflowSystemTask"
}

class SystemTaskEntity(entityInstance: EntityInstance) extends TaskEntity(entityInstance) {
  require(super.entityInstance.entityType == SystemTaskEntity.Entity)
}
