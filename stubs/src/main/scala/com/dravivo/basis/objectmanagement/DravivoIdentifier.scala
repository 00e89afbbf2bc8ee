// Stand-in for the host runtime (not the product): object identifiers.
package com.dravivo.basis.objectmanagement

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/** The numeric id is unique across entities; equality is by id. */
final class DravivoIdentifier private[dravivo] (id: Long, private[dravivo] val entity: String) extends IDravivoIdentifier {
  override def toLong(): Long = id
  override def equals(other: Any): Boolean = other match {
    case that: IDravivoIdentifier => that.toLong() == id
    case _ => false
  }
  override def hashCode: Int = java.lang.Long.hashCode(id)
  override def toString: String = id.toString
}

object DravivoIdentifier {
  /** The identifier of the object with this id, of whatever entity (of none for an id never handed out: no object has it). */
  def of(id: Long, schemeManager: SchemeManager): IDravivoIdentifier =
    new DravivoIdentifier(id, schemeManager.store.entityOf(id).orNull)

  object Implicits {
    implicit val ordering: Ordering[IDravivoIdentifier] = Ordering.by((id: IDravivoIdentifier) => id.toLong())
  }
}
