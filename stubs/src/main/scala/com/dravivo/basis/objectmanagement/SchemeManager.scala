// Stand-in for the host runtime (not the product): builds objects from stored data, and knows the entities.
package com.dravivo.basis.objectmanagement

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class SchemeManager private[dravivo] (private[dravivo] val metaModel: MetaModel, private[dravivo] val store: ObjectStore) {
  /** The object of an ENTITY row. */
  def getInstance(context: IContext, row: DataRow): IDravivoObject =
    row.storedObject.map(new DravivoObject(_, persisted = true))
      .getOrElse(throw new DravivoRuntimeException("The row holds no object: it is not of result type ENTITY."))
}
