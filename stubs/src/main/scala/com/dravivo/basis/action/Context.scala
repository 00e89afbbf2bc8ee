// Stand-in for the host runtime (not the product): the runtime's contexts and their transactions.
package com.dravivo.basis.action

import scala.collection.immutable.TreeMap

import com.dravivo.basis.component.{InternalCore, QueuedCall}
import com.dravivo.basis.objectmanagement.{ObjectStore, StoredObject}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession}

/**
 * Every context of the runtime. Reads see the committed objects plus the changes of this context's
 * transaction; other contexts see only what was committed. A sudo clone shares the transaction.
 */
class Context private[dravivo] (
    private[dravivo] val core: InternalCore,
    session: Session,
    private[dravivo] val transaction: TransactionState
) extends IContext {
  override def createSudoClone(): IContext = new Context(core, session, transaction)
  override def getSession: ISession = session
  override def getCurrentUserObject: IDravivoObject = Option(session.getUserId).map(core.retrieveId(this, _)).orNull

  override def isInTransaction: Boolean = transaction.isOpen
  override def startTransaction(): Unit = transaction.start()
  override def commitTransaction(): Unit = transaction.commit()
  override def rollbackTransaction(): Unit = transaction.rollback()
  override def createSavepoint(): Savepoint = transaction.savepoint()
  override def releaseSavepoint(savepoint: Savepoint): Unit = transaction.release(savepoint)
  override def rollbackToSavepoint(savepoint: Savepoint): Unit = transaction.rollbackTo(savepoint)

  /** The objects this context sees, by id. */
  private[dravivo] def visibleObjects: TreeMap[Long, StoredObject] = transaction.visible

  private[dravivo] def find(id: Long): Option[StoredObject] = transaction.find(id)

  /** Writes (Some) or deletes (None) an object: in the transaction, or at once when none is open. */
  private[dravivo] def write(id: Long, obj: Option[StoredObject]): Unit = transaction.write(id, obj)

  /** Queues a call: runnable when the transaction commits (at once without one), dropped on rollback. */
  private[dravivo] def schedule(call: QueuedCall): Unit = transaction.schedule(call)
}

private[dravivo] object Context {
  def of(context: IContext): Context = context match {
    case c: Context => c
    case other => throw new DravivoRuntimeException(s"Not a context of this runtime: $other")
  }
}

/** The state of a transaction at some point; rolling back to it restores that state. */
final class Savepoint private[dravivo] (
    private[dravivo] val owner: TransactionState,
    private[dravivo] val changes: Map[Long, Option[StoredObject]],
    private[dravivo] val calls: Vector[QueuedCall]
)

/** The transaction of a context and its clones; nested starts are savepoints. */
private[dravivo] class TransactionState(store: ObjectStore, core: InternalCore) {
  private var levels: List[Savepoint] = Nil
  private var changes: Map[Long, Option[StoredObject]] = Map.empty
  private var calls: Vector[QueuedCall] = Vector.empty

  def isOpen: Boolean = levels.nonEmpty

  def start(): Unit = levels ::= savepoint()

  def commit(): Unit = levels match {
    case Nil => throw new DravivoRuntimeException("There is no transaction to commit.")
    case _ :: Nil =>
      val (committedChanges, committedCalls) = (changes, calls)
      reset()
      store.write(committedChanges)
      committedCalls.foreach(core.enqueue)
    case _ :: outer => levels = outer
  }

  def rollback(): Unit = levels match {
    case Nil => throw new DravivoRuntimeException("There is no transaction to roll back.")
    case start :: outer =>
      restore(start)
      levels = outer
  }

  def savepoint(): Savepoint = new Savepoint(this, changes, calls)

  def release(savepoint: Savepoint): Unit = check(savepoint)

  def rollbackTo(savepoint: Savepoint): Unit = {
    check(savepoint)
    restore(savepoint)
  }

  def visible: TreeMap[Long, StoredObject] = ObjectStore.applied(store.committed, changes)

  def find(id: Long): Option[StoredObject] = changes.getOrElse(id, store.committed.get(id))

  def write(id: Long, obj: Option[StoredObject]): Unit =
    if (isOpen) changes = changes.updated(id, obj) else store.write(Map(id -> obj))

  def schedule(call: QueuedCall): Unit = if (isOpen) calls :+= call else core.enqueue(call)

  private def check(savepoint: Savepoint): Unit =
    if ((savepoint.owner ne this) || !isOpen) throw new DravivoRuntimeException("The savepoint does not belong to an open transaction of this context.")

  private def restore(savepoint: Savepoint): Unit = {
    changes = savepoint.changes
    calls = savepoint.calls
  }

  private def reset(): Unit = {
    levels = Nil
    changes = Map.empty
    calls = Vector.empty
  }
}
