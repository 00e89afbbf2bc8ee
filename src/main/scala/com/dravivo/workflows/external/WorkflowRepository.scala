package com.dravivo.workflows.external

import com.dravivo.workflows.external.RepositoryExpression._

/**
 * Entity data access for workflows; every lookup is made within a WorkflowContext.
 */
trait WorkflowRepository {

  /** Retrieve an entity instance by ID */
  def retrieveById(context: WorkflowContext, entityId: EntityId): Option[EntityInstance]

  /** Retrieve entity instances from an association */
  def retrieveByPath(context: WorkflowContext, entityInstance: EntityInstance, path: String): List[EntityInstance]

  /** Retrieve entity instances of the given entity type, filtered by the given predicate */
  def retrieveByPredicate(context: WorkflowContext, entity: String, predicate: QueryPredicate): List[EntityInstance]
}
