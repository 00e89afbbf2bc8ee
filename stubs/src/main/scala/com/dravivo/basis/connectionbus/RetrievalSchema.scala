// Stand-in for the host runtime (not the product): how much associated data a request reads along.
package com.dravivo.basis.connectionbus

/** The in-memory store reads whole objects, so the depth has no effect. */
class RetrievalSchema private[dravivo] () {
  def setAssociationDepth(depth: Int): Unit = ()
}
