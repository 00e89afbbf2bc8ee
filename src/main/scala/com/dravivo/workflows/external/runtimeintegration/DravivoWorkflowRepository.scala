/*
 * Serves workflow storage lookups from the runtime. Each method first turns the ExecutionContext
 * into a runtime context through DravivoWorkflowContext. It then either builds a connection bus
 * get request or calls the core. Each object it gets back is wrapped through
 * DravivoEntityInstanceFactory. Callers reach the private implementation only through
 * fromRuntimeCore.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.workflows.external.{EntityId, EntityInstance, ExecutionContext, RepositoryExpression, WorkflowStorageRepository}
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.connectionbus.requests.types.GetRequest.LockForUpdate

import scala.jdk.CollectionConverters._

object DravivoWorkflowRepository {
  private case class CoreWorkflowStorageRepository(core: ICore, connectionBus: ConnectionBus, schemeManager: SchemeManager, dravivoEntityInstanceFactory: DravivoEntityInstanceFactory) extends WorkflowStorageRepository {

    override def retrieveById(context: ExecutionContext, entityId: EntityId, lockForUpdate: Boolean = false): Option[EntityInstance] = {
      val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
      // Locking is only allowed inside a transaction. A lock request made outside one fails with
      // IllegalArgumentException before any request is built.
      require(!lockForUpdate || runtimeContext.isInTransaction, "Requires a transaction for lock for update!")

      val request = connectionBus.createIdentifierGetRequest
      request.addIdentifier(DravivoEntityId.getDravivoIdentifier(entityId))
      request.setResultType(ResultType.ENTITY)
      if (lockForUpdate) request.setLockType(LockForUpdate())
      // doRequest yields an optional table. A missing table, or one with no rows, gives None. When
      // several rows come back, only the first is used.
      connectionBus.doRequest(runtimeContext,request).flatMap { table =>
        table.asScala.headOption.map { row =>
          val mxObject = schemeManager.getInstance(runtimeContext, row)
          // Row results become objects through the scheme manager, and setInitialState is called
          // on each one before wrapping, here and in retrieveByPredicate.
          mxObject.setInitialState()
          dravivoEntityInstanceFactory.fromDravivoObject(runtimeContext,mxObject)
        }
      }
    }

    override def retrieveByPath(context: ExecutionContext, entityInstance: EntityInstance, path: String): List[EntityInstance] = {
      val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
      core.retrieveByPath(runtimeContext,dravivoEntityInstanceFactory.getDravivoObject(entityInstance),path).asScala.toList.map(dravivoEntityInstanceFactory.fromDravivoObject(runtimeContext,_))
    }

    override def retrieveIdsByPredicate(context: ExecutionContext, entity: String, predicate: RepositoryExpression.QueryPredicate): List[EntityId] = {
      val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
      val request = connectionBus.createOQLTextGetRequest()
      // The predicate enters the query through its string form, so entity Order gives SELECT ID
      // FROM Order WHERE followed by that text.
      request.setQuery(s"SELECT ID FROM $entity WHERE $predicate")
      request.setResultType(ResultType.RAW)
      // With RAW results, column 0 of each row is the selected ID, which is converted back to an
      // EntityId. A missing table gives an empty list.
      connectionBus.doRequest(runtimeContext,request).toList.flatMap( _.asScala.map(row =>  DravivoEntityId.fromDravivoIdentifier(row.getValue(runtimeContext,0)) ) )
    }

    override def retrieveByPredicate(context: ExecutionContext, entity: String, predicate: RepositoryExpression.QueryPredicate, lockForUpdate: Boolean = false): List[EntityInstance] = {
      val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
      require(!lockForUpdate || runtimeContext.isInTransaction, "Requires a transaction for lock for update!")

      val request = connectionBus.createOQLTextGetRequest()
      request.setQuery(s"SELECT * FROM $entity WHERE $predicate")
      request.setResultType(ResultType.ENTITY)
      if (lockForUpdate) request.setLockType(LockForUpdate())
      // Unlike retrieveById, every row becomes an instance, kept in table order.
      connectionBus.doRequest(runtimeContext, request).toList.flatMap( _.asScala.map { row =>
          val mxObject = schemeManager.getInstance(runtimeContext, row)
          mxObject.setInitialState()
          dravivoEntityInstanceFactory.fromDravivoObject(runtimeContext, mxObject)
        })
    }
  }


  def fromRuntimeCore(core: ICore, connectionBus: ConnectionBus, schemeManager: SchemeManager, dravivoEntityInstanceFactory: DravivoEntityInstanceFactory) : WorkflowStorageRepository =
    CoreWorkflowStorageRepository(core, connectionBus, schemeManager, dravivoEntityInstanceFactory)
}
