// Stand-in for the host runtime (not the product): the context of a request, with its session and transaction.
package com.dravivo.systemwideinterfaces.core

import com.dravivo.basis.action.Savepoint

/** A request context: a session, its user and a transaction. A sudo clone shares the transaction. */
trait IContext {
  def createSudoClone(): IContext
  def getSession: ISession
  /** The user's object, or null for a context without a user (the system context). */
  def getCurrentUserObject: IDravivoObject

  def isInTransaction: Boolean
  /** Starts a transaction; inside an open one it starts a nested one (a savepoint). */
  def startTransaction(): Unit
  /** Commits the innermost open transaction; the outermost one writes to the database. */
  def commitTransaction(): Unit
  /** Rolls the innermost open transaction back. */
  def rollbackTransaction(): Unit
  def createSavepoint(): Savepoint
  def releaseSavepoint(savepoint: Savepoint): Unit
  def rollbackToSavepoint(savepoint: Savepoint): Unit
}

/** The session of a context. */
trait ISession {
  def isSystemSession: Boolean
  def getUser(context: IContext): IUser
  /** The id of the user's object, or null in a system session. */
  def getUserId: IDravivoIdentifier
}
