package com.dravivo.workflows.external

import scala.collection.mutable

/**
  * Interface for objects that provide interaction with the application's persistency layer.
  */
trait TransactionManager {

  /**
    * Provides a transactional background for a set of interactions.
    */
  def withTransaction[A](executionContext: ExecutionContext,
                         delegate: Transaction => Transaction = identity)
                        (fn: Transaction => A): A
}

/**
  * Represents a set of interactions that are committed or rolled back as a whole.
  */
trait Transaction {

  /**
    * The execution context that rules this transaction. Required for many domain model operations.
    */
  def transactionContext: ExecutionContext

  /**
    * Creates an instance of the given entity type name. Caller is responsible for filling in relevant
    * attributes and setting defaults.
    */
  def create(entity: String): EntityInstance

  /**
    * Commits the provided instances to the transaction, indicating the instances may be persisted.
    */
  def commit(instances: EntityInstance*): Unit

  /**
    * Removes the provided instances from the persistency layer.
    */
  def delete(instances: EntityInstance*): Unit

  /**
    * Within the given function body, use a savepoint in the implementing transaction.
    */
  def withinSavepoint[A](fn: => A): A

  /**
    * Exposes instances currently marked for commit.
    *
    * Only used for ensuring behaviour when committing at a later point in time (see DelayedTransaction).
    */
  def getInstancesToCommit: Seq[EntityInstance] = Seq.empty
}

/**
 * Forwards every abstract member to delegate, but not getInstancesToCommit, so a decorator reports
 * the trait default of an empty Seq unless it overrides that too.
 */
abstract class TransactionDecorator(delegate: Transaction) extends Transaction {
  override def transactionContext: ExecutionContext = delegate.transactionContext
  override def create(entity: String): EntityInstance = delegate.create(entity)
  override def commit(instances: EntityInstance*): Unit = delegate.commit(instances: _*)
  override def delete(instances: EntityInstance*): Unit = delegate.delete(instances: _*)
  override def withinSavepoint[A](fn: => A): A = delegate.withinSavepoint(fn)
}

/**
  * Delays all committed instances; they are exposed through getInstancesToCommit instead of being passed on.
  */
class DelayedTransaction(delegate: Transaction) extends TransactionDecorator(delegate) {
  private val instancesToBeCommitted: mutable.Buffer[EntityInstance] = mutable.Buffer()

  /**
   * Instances are only collected and never reach delegate.commit. Whoever owns this must read
   * getInstancesToCommit and commit them on a real transaction, or they are never committed. Order
   * and duplicates are kept as given.
   */
  override def commit(instances: EntityInstance*): Unit = {
    instancesToBeCommitted ++= instances
  }

  override def getInstancesToCommit: Seq[EntityInstance] = instancesToBeCommitted.toSeq
}
