/*
 * Declares storage lookups for entity instances: by id, by path from an existing instance, and by
 * a QueryPredicate against a named entity, returning either ids or full instances, with an
 * optional lock-for-update flag on id and predicate retrieval.
 */
package com.dravivo.workflows.external

import com.dravivo.workflows.external.RepositoryExpression.QueryPredicate

trait WorkflowStorageRepository {
  def retrieveById(context: ExecutionContext, entityId: EntityId, lockForUpdate: Boolean = false): Option[EntityInstance]

  def retrieveByPath(context: ExecutionContext, entityInstance: EntityInstance, path: String): List[EntityInstance]

  def retrieveIdsByPredicate(context: ExecutionContext, entity: String, predicate: QueryPredicate): List[EntityId]

  def retrieveByPredicate(context: ExecutionContext, entity: String, predicate: QueryPredicate, lockForUpdate: Boolean = false): List[EntityInstance]
}
