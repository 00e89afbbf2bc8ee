package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.{EntityInstance, ExecutionContext, Transaction, TransactionManager}

import scala.jdk.CollectionConverters._

/**
 * Runs each unit of work in a transaction of the runtime context: it commits when the work returns
 * and rolls back when it throws. What a decorating transaction holds back (see DelayedTransaction)
 * is committed at the end of the work, in the same transaction.
 */
class DravivoDatabaseTransactionManager(core: ICore, dravivoEntityInstanceFactory: DravivoEntityInstanceFactory) extends TransactionManager {

  override def withTransaction[A](executionContext: ExecutionContext, delegate: Transaction => Transaction = identity)
                                 (fn: Transaction => A): A = {
    val context = DravivoWorkflowContext.runtimeContext(executionContext)
    context.startTransaction()
    try {
      val transaction = delegate(DravivoTransaction(executionContext, context))
      val result = fn(transaction)
      commitInstances(context, transaction.getInstancesToCommit)
      context.commitTransaction()
      result
    } catch {
      case throwable: Throwable =>
        context.rollbackTransaction()
        throw throwable
    }
  }

  private def commitInstances(context: IContext, instances: Seq[EntityInstance]): Unit =
    if (instances.nonEmpty) core.commit(context, instances.map(dravivoEntityInstanceFactory.getDravivoObject).asJava)

  private case class DravivoTransaction(transactionContext: ExecutionContext, context: IContext) extends Transaction {
    override def create(entity: String): EntityInstance =
      dravivoEntityInstanceFactory.fromDravivoObject(context, core.instantiate(context, entity))

    override def commit(instances: EntityInstance*): Unit = commitInstances(context, instances)

    override def delete(instances: EntityInstance*): Unit =
      if (instances.nonEmpty) core.delete(context, instances.map(dravivoEntityInstanceFactory.getDravivoObject).asJava)

    /**
     * On an exception the work done since the savepoint is undone and the exception rethrown; the
     * rest of the transaction stays.
     */
    override def withinSavepoint[A](fn: => A): A = {
      val savepoint = context.createSavepoint()
      try {
        val result = fn
        context.releaseSavepoint(savepoint)
        result
      } catch {
        case throwable: Throwable =>
          context.rollbackToSavepoint(savepoint)
          throw throwable
      }
    }
  }
}
