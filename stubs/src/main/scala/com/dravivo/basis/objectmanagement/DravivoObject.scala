// Stand-in for the host runtime (not the product): an object of an entity, as the runtime hands it out.
package com.dravivo.basis.objectmanagement

import java.util.Date

import scala.jdk.CollectionConverters._

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

/**
 * A working copy of an object: changes stay on this copy until it is committed. Enumeration
 * attributes hold the value's identifier; reference sets are read as a java.util.List of ids.
 */
private[dravivo] class DravivoObject(stored: StoredObject, persisted: Boolean) extends IDravivoObject {
  private var values: Map[String, Any] = stored.values
  private var committed: Boolean = persisted

  private[dravivo] def meta: MetaObject = stored.meta

  override def getId: IDravivoIdentifier = stored.id
  override def getType: String = stored.meta.name
  override def getState: IDravivoObject.ObjectState =
    if (committed) IDravivoObject.ObjectState.NORMAL else IDravivoObject.ObjectState.INSTANTIATED
  override def getCreatedDate(context: IContext): Date = stored.createdDate
  override def getMetaObject: IMetaObject = stored.meta

  override def getValue[T](context: IContext, member: String): T = read(member).asInstanceOf[T]

  private def read(member: String): AnyRef =
    if (member == "CreatedDate") stored.createdDate
    else {
      stored.meta.storedValue(member, null) // checks that the member exists
      values.getOrElse(member, null) match {
        case ids: Vector[_] => new java.util.ArrayList[Any](ids.asJava)
        case value => value.asInstanceOf[AnyRef]
      }
    }

  override def setValue(context: IContext, member: String, value: Any): Unit = {
    values = values.updated(member, stored.meta.storedValue(member, value))
  }

  /** No change tracking is kept, so this is setValue. */
  override def setOriginalValue(context: IContext, member: String, value: Any): Unit = setValue(context, member, value)

  /** No change tracking is kept, so there is nothing to clear. */
  override def setInitialState(): Unit = ()

  /** The state to store on commit; afterwards the object counts as committed. */
  private[dravivo] def committedState(): StoredObject = {
    committed = true
    stored.copy(values = values)
  }

  private[dravivo] def currentValues: Map[String, Any] = values

  override def toString: String = s"${stored.meta.name}(${stored.id})"
}
