// Stand-in for the host runtime (not the product): the description of an entity.
package com.dravivo.systemwideinterfaces.core.meta

import java.util.UUID

trait IMetaObject {
  /** True for the entity itself and for each of its generalisations. */
  def isSubClassOf(other: IMetaObject): Boolean
  /** The entity's data storage GUID in the model store. */
  def getModelGUID: UUID
  /** The generalisations, nearest first. */
  def getSuperObjects: java.util.List[IMetaObject]
}
