// Stand-in for the host runtime (not the product): the declared return type of a microflow.
package com.dravivo.systemwideinterfaces.core.meta

trait IDataType {
  /** The enumeration, or null when the type is not an enumeration. */
  def getEnumeration: IMetaEnumeration
}
