// Stand-in for the host runtime (not the product): modules, entities and enumerations of the model.
package com.dravivo.modelstorage

import java.nio.charset.StandardCharsets
import java.util.UUID

class ComponentStore(
    val modules: Seq[Module],
    entityList: Seq[EntityDescriptor],
    enumerationList: Seq[EnumerationDescriptor] = Nil
) {
  /** Entities by qualified name. */
  val entities: Map[String, EntityDescriptor] = entityList.map(e => e.name -> e).toMap
  /** Enumerations by qualified name. */
  val enumerations: Map[String, EnumerationDescriptor] = enumerationList.map(e => e.name -> e).toMap
}

/** A module and its model documents (workflows among them). */
class Module(val name: String, documents: Seq[AnyRef]) {
  def allDocuments(): Seq[AnyRef] = documents
}

/**
 * An entity: its qualified name, the entity it generalises from, its own attributes and the
 * associations it owns. The data storage GUID defaults to one derived from the name.
 */
class EntityDescriptor(
    val name: String,
    val generalization: Option[String] = None,
    val attributes: Seq[AttributeDescriptor] = Nil,
    val associations: Seq[AssociationDescriptor] = Nil,
    guid: UUID = null
) {
  val dataStorageGuid: UUID = Option(guid).getOrElse(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)))
}

case class AttributeDescriptor(name: String, attributeType: AttributeType)

/** An association owned by the entity that declares it: a reference, or a reference set. */
case class AssociationDescriptor(name: String, target: String, referenceSet: Boolean = false)

case class EnumerationDescriptor(name: String, values: Seq[String])

sealed trait AttributeType

object AttributeType {
  case object StringType extends AttributeType
  case object BooleanType extends AttributeType
  case object IntegerType extends AttributeType
  case object LongType extends AttributeType
  case object DecimalType extends AttributeType
  case object DateTimeType extends AttributeType
  /** Stored and read as the value's identifier. */
  case class EnumerationType(enumeration: String) extends AttributeType
}
