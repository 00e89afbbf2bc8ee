/*
 * Holds a user task's fields in an immutable value that may be tied to its stored entity. create
 * builds an unsaved task with no entity and no outcome. apply copies the fields from a stored
 * entity and keeps that entity.
 */
package com.dravivo.workflows.usertask

import com.dravivo.workflows.external.EntityId
import com.dravivo.workflows.usertask.domainmodel.UserTaskEntity

case class UserTaskInstance private[usertask](private[usertask] val maybeEntityWrapper: Option[UserTaskEntity], pageName: String, subject: String, description: String, outcome: Option[String], workflowId: EntityId) {

  def id: EntityId = entityWrapper.getId

  /**
   * Throws for instances made by create until the repository returns a copy that carries an
   * entity.
   */
  private[usertask] def entityWrapper: UserTaskEntity = maybeEntityWrapper.getOrElse(throw new IllegalStateException)

}

object UserTaskInstance {

  def create(pageName: String, subject: String, description: String, workflowId: EntityId) = UserTaskInstance(
    None,
    pageName,
    subject,
    description,
    None,
    workflowId
  )

  def apply(entity: UserTaskEntity): UserTaskInstance = UserTaskInstance(
    Some(entity),
    entity.getPageName,
    entity.getSubject,
    entity.getDescription,
    Option(entity.getOutcome),
    entity.getWorkflowId
  )

}
