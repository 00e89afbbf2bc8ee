package com.dravivo.workflows.external.runtimeintegration

import java.util
import java.util.{Date, UUID}

import com.dravivo.basis.objectmanagement.{DravivoIdentifier, SchemeManager}
import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.workflows.external.{EntityId, EntityInstance}

import scala.jdk.CollectionConverters._

/**
 * The id of a runtime object. Equal identifiers give equal ids, and the id prints as the
 * identifier's number, which is how queries compare it.
 */
case class DravivoEntityId(dravivoIdentifier: IDravivoIdentifier) extends EntityId {
  override def toString: String = dravivoIdentifier.toLong.toString
}

object DravivoEntityId {
  /**
   * Takes an identifier as the runtime hands it out, also as a raw value of a query row.
   */
  def fromDravivoIdentifier(identifier: Any): EntityId = DravivoEntityId(identifier.asInstanceOf[IDravivoIdentifier])

  /**
   * Throws for an id that no runtime object has, such as an unpersisted one.
   */
  def getDravivoIdentifier(entityId: EntityId): IDravivoIdentifier = entityId match {
    case DravivoEntityId(identifier) => identifier
    case other => throw new IllegalArgumentException(s"Unexpected entity id: '$other'.")
  }
}

private[runtimeintegration] trait DravivoObjectContainer {
  private[runtimeintegration] def mxObj: IDravivoObject
}

/**
 * Wraps Dravivo objects as EntityInstance values and unwraps only instances it created itself.
 */
class DravivoEntityInstanceFactory(schemeManager: SchemeManager) {

  case class DravivoObjectEntityInstance(context: IContext, private[runtimeintegration] val mxObj: IDravivoObject)
      extends EntityInstance with DravivoObjectContainer {

    /**
     * Computed once at construction, so the id stays fixed for this wrapper.
     */
    override val id: EntityId = DravivoEntityId.fromDravivoIdentifier(mxObj.getId)

    override def getCreatedDate: Date = mxObj.getCreatedDate(context)

    /**
     * Identifiers come back as EntityId and lists are converted element by element into an
     * immutable Scala List. This lets callers and setValue compare against EntityId values
     * directly.
     */
    override def getValue[A](member: String): A = {
      mxObj.getValue[AnyRef](context, member) match {
        case id: IDravivoIdentifier => DravivoEntityId.fromDravivoIdentifier(id).asInstanceOf[A]
        case list: util.List[_] =>
          list.asScala.map {
            case dravivoId: IDravivoIdentifier => DravivoEntityId.fromDravivoIdentifier(dravivoId)
            case a => a
          }.toList.asInstanceOf[A]
        case value => value.asInstanceOf[A]
      }
    }

    /**
     * Each helper writes only when the new value differs from the current one as getValue reports
     * it, so an unchanged value never triggers a write.
     */
    override def setValue(member: String, value: Any): Unit = {
      def compareAndSet(nv: Any) =
        if (getValue[AnyRef](member) != nv) { mxObj.setValue(context, member, nv) }

      def compareAndSetId(nv: EntityId) =
        if (getValue[AnyRef](member) != nv) { mxObj.setValue(context, member, DravivoEntityId.getDravivoIdentifier(nv)) }

      // Scala Seq equality ignores the concrete collection type, so a Vector of ids equals the
      // List that getValue returns.
      def compareAndSetIds(nvs: collection.Seq[EntityId]) =
        if (getValue[AnyRef](member) != nvs) { mxObj.setValue(context, member, nvs.map(DravivoEntityId.getDravivoIdentifier).asJava) }

      value match {
        case null => compareAndSet(null)
        case b: Boolean => compareAndSet(b)
        case l: Long => compareAndSet(l)
        case s: String => compareAndSet(s)
        case d: Date => compareAndSet(d)
        case id: EntityId => compareAndSetId(id)
        // only sequences whose first element (if any) is an entity id are accepted
        case ids: collection.Seq[EntityId] @unchecked if ids.headOption.forall(_.isInstanceOf[EntityId]) => compareAndSetIds(ids)
        case _ => throw new IllegalArgumentException(s"Unsupported value encountered: $value")
      }
    }

    override def getValueAsEntityId(member: String): Option[EntityId] =
      // A null member gives None; a present value is treated as a raw Long identifier.
      Option(getValue[Any](member)).map(id => DravivoEntityId.fromDravivoIdentifier(DravivoIdentifier.of(id.asInstanceOf[Long], schemeManager)))

    override def setOriginalValue[A](member: String, value: A): Unit = mxObj.setOriginalValue(context, member, value)

    override def setValueFromEntityId(member: String, value: Option[EntityId]): Unit =
      // None is stored as null and Some as the identifier's Long form.
      setValue(member, value.map(DravivoEntityId.getDravivoIdentifier).map(_.toLong).orNull)

    override def isOfType(entityType: String): Boolean =
      mxObj.getMetaObject.isSubClassOf(Core.getMetaObject(entityType))

    override def entityType: String = mxObj.getType

    override def entityTypeIds: List[UUID] = {
      // The object's own type GUID comes first, followed by its supertypes' GUIDs.
      mxObj.getMetaObject.getModelGUID ::
        mxObj.getMetaObject.getSuperObjects.asScala.map(_.getModelGUID).toList
    }
  }

  def fromDravivoObject(context: IContext, mxObj: IDravivoObject): EntityInstance =
    DravivoObjectEntityInstance(context, mxObj)

  /**
   * Throws for any EntityInstance not produced by fromDravivoObject.
   */
  def getDravivoObject(entityInstance: EntityInstance): IDravivoObject =
    entityInstance match {
      case mxi: DravivoObjectContainer => mxi.mxObj
      case other => throw new IllegalArgumentException(s"Unexpected entity instance: '$other'.")
    }

}
