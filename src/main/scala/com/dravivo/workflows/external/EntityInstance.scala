package com.dravivo.workflows.external

import java.util.{Date, UUID}

import com.dravivo.shared.util.uuid.RandomUuid

/**
 * Each id defaults to a fresh random UUID, so two UnpersistedEntityIds are equal only when built
 * from the same UUID.
 */
case class UnpersistedEntityId(private val id: UUID = RandomUuid.weakUuid) extends EntityId

/**
 * Member name strings, usable as the member argument of getValue and setValue.
 */
trait EntityAttributes {
  val ID = "ID"
  val CreatedDate = "CreatedDate"
}

/**
  * Common interface for classes that hold an entity instance.
  */
trait EntityInstanceContainer {
  def entityInstance: EntityInstance
}

trait EntityInstanceWrapper extends EntityInstanceContainer {
  /**
   * Shortcut for entityInstance.id, so it follows whatever instance the container currently
   * returns.
   */
  def getId: EntityId = entityInstance.id
}

/**
  * This interface makes sure implementing classes abstract away runtime and framework specifics.
  */
trait EntityInstance {

  /**
    * Persisted entity instances always have an identifier.
    */
  def id: EntityId

  /**
    * Returns the entity type name.
    */
  def entityType: String

  /**
    * The entity type, including specializations, as UUID.
    */
  def entityTypeIds: List[UUID]

  /**
    * The creation date, either set explicitly or automatically according to underlying technology.
    */
  def getCreatedDate: Date

  /**
    * Returns the value of the given member, casted to the provided type.
    * @param member The name of the member
    * @tparam A The type to cast the value to
    * @return the value
    */
  def getValue[A](member: String): A

  /**
    * Returns the value of the given association as an entity id.
    * @param member the name of the member
    * @return the EntityId, if any.
    */
  def getValueAsEntityId(member: String): Option[EntityId]

  /**
    * Sets the value of the given member.
    * Caller is responsible for making sure this reflects the required type in the entity,
    * as well as setting the value for new attributes.
    * @param member The name of the member
    * @param value The value to be set
    */
  def setValue(member: String, value: Any)

  /**
    * Sets the given entity by ID.
    * @param member the name of the member
    * @param value to be set
    */
  def setValueFromEntityId(member: String, value: Option[EntityId])

  /**
    * Sets the change-tracked value of the given member to its value. Only for resetting dirty flags.
    */
  def setOriginalValue[A](member: String, value: A): Unit

  /**
   * Equality and hashing use only id, ignoring entity type and attribute values. Two instances
   * with the same id are equal even if their values differ, which also holds across sets and maps.
   * Keep equals and hashCode on the same field.
   */
  override def equals(obj: Any): Boolean = obj match {
    case other: EntityInstance => other.id == id
    case _ => false
  }
  override def hashCode(): Int = id.hashCode
  override def toString(): String = s"$entityType: $id"
  def isOfType(entityType: String): Boolean
}

trait EntityId {

}
