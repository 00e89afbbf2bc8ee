/*
 * Gives a typed view of a generic entity instance for user tasks, mapping each getter and setter
 * to a fixed key in the companion object. Setters write straight through to the wrapped instance,
 * so the case class holds no other state, and a copy of it shares the same instance. Attributes
 * and Associations are private, so their keys are reachable only through these accessors.
 */
package com.dravivo.workflows.usertask.domainmodel

import com.dravivo.workflows.external.{EntityId, EntityInstance}
import com.dravivo.workflows.usertask.domainmodel.UserTaskEntity.{Associations, Attributes}

case class UserTaskEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id

  def getSubject: String = entityInstance.getValue(Attributes.Subject)

  def setSubject(subject: String): Unit = entityInstance.setValue(Attributes.Subject, subject)

  def getDescription: String = entityInstance.getValue(Attributes.Description)

  def setDescription(description: String): Unit = entityInstance.setValue(Attributes.Description, description)

  /**
   * Unlike the other fields, the workflow link is read through an association key, not an
   * attribute.
   */
  def getWorkflowId: EntityId = entityInstance.getValue(Associations.Workflow)

  def setWorkflowId(entityId: EntityId): Unit = entityInstance.setValue(Associations.Workflow, entityId)

  def getOutcome: String = entityInstance.getValue(Attributes.Outcome)

  def setOutcome(outcome: String): Unit = entityInstance.setValue(Attributes.Outcome, outcome)

  def getPageName: String = entityInstance.getValue(Attributes.PageName)

  def setPageName(pageName: String): Unit = entityInstance.setValue(Attributes.PageName, pageName)
}

object UserTaskEntity {
  /**
   * Entity type name for user tasks, public unlike the key objects below.
   */
  val Entity = "System.UserTask"

  private object Attributes {
    val Subject = "Subject"
    val Description = "Description"
    val Outcome = "Outcome"
    val PageName = "PageName"
  }

  private object Associations {
    val Workflow = "System.UserTask_Workflow"
  }
}
