/*
 * Saves and loads user tasks. Insert creates a new entity and persist reuses the instance's
 * entity. Both copy the fields onto the entity, commit it in the given transaction, and return a
 * copy carrying that entity.
 */
package com.dravivo.workflows.usertask

import com.dravivo.workflows.external.{Backend, EntityId, Transaction, WorkflowContext}
import com.dravivo.workflows.usertask.domainmodel.UserTaskEntity

class UserTaskRepository(backend: Backend) {

  def insertUserTask(transaction: Transaction, userTaskInstance: UserTaskInstance): UserTaskInstance = {
    changeAndCommitEntity(transaction, userTaskInstance, new UserTaskEntity(transaction.create(UserTaskEntity.Entity)))
  }

  def persistUserTask(transaction: Transaction, userTaskInstance: UserTaskInstance): UserTaskInstance = {
    // Needs an instance from insertUserTask or getUserTask, else entityWrapper throws
    // IllegalStateException.
    changeAndCommitEntity(transaction, userTaskInstance, userTaskInstance.entityWrapper)
  }

  private def changeAndCommitEntity(transaction: Transaction, userTaskInstance: UserTaskInstance, entityWrapper: UserTaskEntity): UserTaskInstance = {
    entityWrapper.setPageName(userTaskInstance.pageName)
    entityWrapper.setDescription(userTaskInstance.description)
    entityWrapper.setSubject(userTaskInstance.subject)
    entityWrapper.setWorkflowId(userTaskInstance.workflowId)
    // When outcome is None, the outcome stored on the entity is left as it was.
    userTaskInstance.outcome foreach entityWrapper.setOutcome

    transaction.commit(entityWrapper.entityInstance)

    // The argument stays entity-less, so callers must keep this result for later persist or id
    // calls.
    userTaskInstance.copy(maybeEntityWrapper = Some(entityWrapper))
  }

  def getUserTask(context: WorkflowContext, id: EntityId): Option[UserTaskInstance] = {
    // Gives None when the backend finds no entity for the id.
    backend.retrieveById(context)(id) map {
      entity => UserTaskInstance(new UserTaskEntity(entity))
    }
  }

}
