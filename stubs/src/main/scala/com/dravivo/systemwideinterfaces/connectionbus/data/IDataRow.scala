// Stand-in for the host runtime (not the product): a row of a query result.
package com.dravivo.systemwideinterfaces.connectionbus.data

import com.dravivo.systemwideinterfaces.core.IContext

trait IDataRow {
  def getValue[T](context: IContext, columnIndex: Int): T
}
