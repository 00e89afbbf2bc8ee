// Stand-in for the host runtime (not the product): static access to the meta model of the running runtime.
package com.dravivo.core

import com.dravivo.basis.objectmanagement.MetaModel
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object Core {
  /** Set by the most recently created runtime. */
  @volatile private[dravivo] var metaModel: MetaModel = _

  def getMetaObject(entityName: String): IMetaObject =
    Option(metaModel).getOrElse(throw new DravivoRuntimeException("No runtime has been created.")).metaObject(entityName)
}
