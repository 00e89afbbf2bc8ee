// Stand-in for the host runtime (not the product): the meta model built from the model's entities and enumerations.
package com.dravivo.basis.objectmanagement

import java.math.BigDecimal
import java.util.{Date, UUID}

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._

import com.dravivo.modelstorage.{AssociationDescriptor, AttributeDescriptor, AttributeType, ComponentStore, EntityDescriptor}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.{IDataType, IMetaEnumValue, IMetaEnumeration, IMetaObject}

private[dravivo] class MetaModel(store: ComponentStore) {
  val enumerations: Map[String, MetaEnumeration] =
    store.enumerations.values.map(e => e.name -> new MetaEnumeration(e.name, e.values)).toMap

  val objects: Map[String, MetaObject] = store.entities.values.map(e => e.name -> new MetaObject(e, this)).toMap

  /** Each association with the entity that owns it. */
  private val associations: Map[String, (MetaObject, AssociationDescriptor)] =
    objects.values.flatMap(o => o.descriptor.associations.map(a => a.name -> (o, a))).toMap

  def metaObject(name: String): MetaObject =
    objects.getOrElse(name, throw new DravivoRuntimeException(s"Unknown entity '$name'."))

  def association(name: String): Option[(MetaObject, AssociationDescriptor)] = associations.get(name)

  def enumeration(name: String): MetaEnumeration =
    enumerations.getOrElse(name, throw new DravivoRuntimeException(s"Unknown enumeration '$name'."))
}

private[dravivo] class MetaObject(val descriptor: EntityDescriptor, val model: MetaModel) extends IMetaObject {
  def name: String = descriptor.name

  lazy val superObject: Option[MetaObject] = descriptor.generalization.map(model.metaObject)

  /** Own and inherited attributes by name. */
  lazy val attributes: Map[String, AttributeDescriptor] =
    superObject.map(_.attributes).getOrElse(Map.empty) ++ descriptor.attributes.map(a => a.name -> a)

  /** Own and inherited owned associations by name. */
  lazy val associations: Map[String, AssociationDescriptor] =
    superObject.map(_.associations).getOrElse(Map.empty) ++ descriptor.associations.map(a => a.name -> a)

  private def ancestors: List[MetaObject] = superObject.map(s => s :: s.ancestors).getOrElse(Nil)

  override def isSubClassOf(other: IMetaObject): Boolean = (this eq other) || superObject.exists(_.isSubClassOf(other))

  override def getModelGUID: UUID = descriptor.dataStorageGuid

  override def getSuperObjects: java.util.List[IMetaObject] = (ancestors: List[IMetaObject]).asJava

  /** Checks a value for an attribute or association of this entity, and returns it in stored form. */
  def storedValue(member: String, value: Any): Any = {
    def fail() = throw new DravivoRuntimeException(s"Value '$value' does not fit member '$member' of entity '$name'.")
    attributes.get(member) match {
      case Some(attribute) =>
        (attribute.attributeType, value) match {
          case (_, null) => null
          case (AttributeType.StringType, s: String) => s
          case (AttributeType.BooleanType, b: java.lang.Boolean) => b
          case (AttributeType.IntegerType | AttributeType.LongType, n: java.lang.Integer) => java.lang.Long.valueOf(n.longValue)
          case (AttributeType.IntegerType | AttributeType.LongType, n: java.lang.Long) => n
          case (AttributeType.DecimalType, d: BigDecimal) => d
          case (AttributeType.DecimalType, d: scala.math.BigDecimal) => d.bigDecimal
          case (AttributeType.DecimalType, n: java.lang.Number) => new BigDecimal(n.toString)
          case (AttributeType.DateTimeType, d: Date) => d
          case (AttributeType.EnumerationType(e), s: String) if model.enumeration(e).values.contains(s) => s
          case (AttributeType.EnumerationType(e), v: IMetaEnumValue) if v.getEnumeration.getName == e => v.getIdentifier
          case _ => fail()
        }
      case None =>
        associations.get(member) match {
          case Some(association) if association.referenceSet =>
            value match {
              case null => Vector.empty
              case ids: java.util.Collection[_] if ids.asScala.forall(_.isInstanceOf[IDravivoIdentifier]) =>
                ids.asScala.collect { case id: IDravivoIdentifier => id }.toVector.distinct
              case _ => fail()
            }
          case Some(_) =>
            value match {
              case null => null
              case id: IDravivoIdentifier => id
              case _ => fail()
            }
          case None => throw new DravivoRuntimeException(s"Entity '$name' has no member '$member'.")
        }
    }
  }

  /** The value of a new object: false for Boolean attributes, an empty reference set, null otherwise. */
  def defaultValues: Map[String, Any] =
    attributes.values.collect { case a if a.attributeType == AttributeType.BooleanType => a.name -> java.lang.Boolean.FALSE }.toMap ++
      associations.values.collect { case a if a.referenceSet => a.name -> Vector.empty[IDravivoIdentifier] }

  override def toString: String = name
}

private[dravivo] class MetaEnumeration(name: String, val values: Seq[String]) extends IMetaEnumeration {
  private val enumValues: ListMap[String, IMetaEnumValue] = ListMap(values.map(v => v -> new MetaEnumValue(this, v)): _*)

  override def getName: String = name

  override def getEnumValues: java.util.Map[String, IMetaEnumValue] = enumValues.asJava

  def value(identifier: String): IMetaEnumValue =
    enumValues.getOrElse(identifier, throw new DravivoRuntimeException(s"Enumeration '$name' has no value '$identifier'."))

  override def toString: String = name
}

private[dravivo] class MetaEnumValue(enumeration: MetaEnumeration, identifier: String) extends IMetaEnumValue {
  override def getIdentifier: String = identifier
  override def getEnumeration: IMetaEnumeration = enumeration
  override def toString: String = s"${enumeration.getName}.$identifier"
}

/** A microflow return type: an enumeration, or something else. */
private[dravivo] class DataType(enumeration: Option[MetaEnumeration]) extends IDataType {
  override def getEnumeration: IMetaEnumeration = enumeration.orNull
}
