// Stand-in for the host runtime (not the product): object identifiers.
package com.dravivo.basis.objectmanagement

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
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
  /** The identifier of the object with this id, of whatever entity. */
  def of(id: Long, schemeManager: SchemeManager): IDravivoIdentifier =
    schemeManager.store.entityOf(id) match {
      case Some(entity) => new DravivoIdentifier(id, entity)
      case None => throw new DravivoRuntimeException(s"No object was ever created with id $id.")
    }

  object Implicits {
    implicit val ordering: Ordering[IDravivoIdentifier] = Ordering.by((id: IDravivoIdentifier) => id.toLong())
  }
}
