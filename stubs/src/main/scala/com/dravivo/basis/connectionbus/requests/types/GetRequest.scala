// Stand-in for the host runtime (not the product): requests that read objects through the connection bus.
package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.basis.connectionbus.RetrievalSchema
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

sealed trait GetRequest {
  private[dravivo] var resultType: ResultType = ResultType.ENTITY
  def setResultType(resultType: ResultType): Unit = this.resultType = resultType
}

object GetRequest {
  /** Reads for update; allowed only inside a transaction. */
  case class LockForUpdate()
}

/** `SELECT ID|* FROM <entity> [WHERE <predicate>]`. */
final class OQLTextGetRequest private[dravivo] () extends GetRequest {
  private[dravivo] var query: String = ""
  private[dravivo] var lock: Option[GetRequest.LockForUpdate] = None
  def setQuery(query: String): Unit = this.query = query
  def setLockType(lockType: GetRequest.LockForUpdate): Unit = lock = Option(lockType)
}

/** `//<entity>[<predicate>]/id` or `//<entity>/id`. */
final class XPathTextGetRequest private[dravivo] () extends GetRequest {
  private[dravivo] var query: String = ""
  def setQuery(query: String): Unit = this.query = query
  def setRetrievalSchema(schema: RetrievalSchema): Unit = ()
}

/** Objects by id. */
final class IdentifierGetRequest private[dravivo] () extends GetRequest {
  private[dravivo] var identifiers: Vector[IDravivoIdentifier] = Vector.empty
  private[dravivo] var lock: Option[GetRequest.LockForUpdate] = None
  def addIdentifier(identifier: IDravivoIdentifier): Unit = identifiers :+= identifier
  def setLockType(lockType: GetRequest.LockForUpdate): Unit = lock = Option(lockType)
}
