// Stand-in for the host runtime (not the product): the in-memory database of committed objects.
package com.dravivo.basis.objectmanagement

import java.util.Date

import scala.collection.immutable.TreeMap

/** The stored state of an object. */
private[dravivo] final case class StoredObject(id: DravivoIdentifier, meta: MetaObject, values: Map[String, Any], createdDate: Date)

/** Committed objects by id, and the ids handed out so far (with their entity). */
private[dravivo] class ObjectStore {
  private var nextId = 1L
  private var entities = Map.empty[Long, String]
  private var committedObjects = TreeMap.empty[Long, StoredObject]

  def newIdentifier(entity: String): DravivoIdentifier = synchronized {
    val id = nextId
    nextId += 1
    entities += id -> entity
    new DravivoIdentifier(id, entity)
  }

  def entityOf(id: Long): Option[String] = synchronized(entities.get(id))

  def committed: TreeMap[Long, StoredObject] = synchronized(committedObjects)

  /** Applies the changes of a transaction: Some writes an object, None deletes it. */
  def write(changes: Map[Long, Option[StoredObject]]): Unit = synchronized {
    committedObjects = ObjectStore.applied(committedObjects, changes)
  }
}

private[dravivo] object ObjectStore {
  def applied(objects: TreeMap[Long, StoredObject], changes: Map[Long, Option[StoredObject]]): TreeMap[Long, StoredObject] =
    changes.foldLeft(objects) {
      case (all, (id, Some(obj))) => all.updated(id, obj)
      case (all, (id, None)) => all - id
    }
}
