// Stand-in for the host runtime (not the product): an object of an entity, in memory or stored.
package com.dravivo.systemwideinterfaces.core

import java.util.Date

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

/**
 * Members are addressed by name: attributes by their name, references and reference sets by their
 * association name.
 */
trait IDravivoObject {
  def getId: IDravivoIdentifier
  def getType: String
  def getState: IDravivoObject.ObjectState
  def getCreatedDate(context: IContext): Date
  def getValue[T](context: IContext, member: String): T
  def setValue(context: IContext, member: String, value: Any): Unit
  /** Sets the member's value and counts it as unchanged. */
  def setOriginalValue(context: IContext, member: String, value: Any): Unit
  def getMetaObject: IMetaObject
  /** Marks the object unchanged. */
  def setInitialState(): Unit
}

object IDravivoObject {
  sealed trait ObjectState
  object ObjectState {
    /** Created and not committed yet. */
    case object INSTANTIATED extends ObjectState
    /** Committed. */
    case object NORMAL extends ObjectState
  }
}
