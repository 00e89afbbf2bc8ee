// Stand-in for the host runtime (not the product): the rows of a get request.
package com.dravivo.basis.connectionbus.data

import scala.jdk.CollectionConverters._

import com.dravivo.basis.objectmanagement.StoredObject
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.IContext

class DataTable private[dravivo] (rows: Seq[DataRow]) extends java.lang.Iterable[DataRow] {
  override def iterator(): java.util.Iterator[DataRow] = rows.iterator.asJava
}

/** A row: its columns, and for ENTITY results the object it was read from. */
class DataRow private[dravivo] (columns: Vector[AnyRef], private[dravivo] val storedObject: Option[StoredObject]) extends IDataRow {
  override def getValue[T](context: IContext, columnIndex: Int): T = columns(columnIndex).asInstanceOf[T]
}
