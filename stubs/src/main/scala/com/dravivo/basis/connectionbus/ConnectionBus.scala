// Stand-in for the host runtime (not the product): reads objects with OQL, XPath and identifier requests.
package com.dravivo.basis.connectionbus

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.connectionbus.requests.types.{GetRequest, IdentifierGetRequest, OQLTextGetRequest, XPathTextGetRequest}
import com.dravivo.basis.objectmanagement.{SchemeManager, StoredObject}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

/** Runs requests against what the context sees: committed objects plus its transaction's changes. */
class ConnectionBus private[dravivo] (schemeManager: SchemeManager) {
  def createRetrievalSchema(): RetrievalSchema = new RetrievalSchema
  def createXPathTextGetRequest(): XPathTextGetRequest = new XPathTextGetRequest
  def createOQLTextGetRequest(): OQLTextGetRequest = new OQLTextGetRequest
  def createIdentifierGetRequest: IdentifierGetRequest = new IdentifierGetRequest

  /** The rows of the request, in id order; Some of an empty table when nothing matches. */
  def doRequest(context: IContext, request: GetRequest): Option[DataTable] = {
    val ctx = Context.of(context)
    val found: Seq[StoredObject] = request match {
      case r: OQLTextGetRequest =>
        requireTransactionForLock(ctx, r.lock.isDefined)
        select(ctx, Query.oql(r.query))
      case r: XPathTextGetRequest =>
        select(ctx, Query.xpath(r.query))
      case r: IdentifierGetRequest =>
        requireTransactionForLock(ctx, r.lock.isDefined)
        r.identifiers.flatMap(id => ctx.find(id.toLong()))
    }
    Some(new DataTable(found.map { obj =>
      new DataRow(Vector(obj.id), if (request.resultType == ResultType.ENTITY) Some(obj) else None)
    }))
  }

  /** Objects are not locked: the store is in memory and changes only on commit. */
  private def requireTransactionForLock(ctx: Context, lock: Boolean): Unit =
    if (lock && !ctx.isInTransaction) throw new DravivoRuntimeException("Reading for update needs a transaction.")

  private def select(ctx: Context, query: Query): Seq[StoredObject] = {
    val entity = schemeManager.metaModel.metaObject(query.entity)
    ctx.visibleObjects.values.filter(o => o.meta.isSubClassOf(entity) && query.predicate.forall(_.holds(o))).toSeq
  }
}
