// Stand-in for the host runtime (not the product): enumerations and their values.
package com.dravivo.systemwideinterfaces.core.meta

trait IMetaEnumValue {
  def getIdentifier: String
  def getEnumeration: IMetaEnumeration
}

trait IMetaEnumeration {
  /** The qualified name, e.g. "MyModule.Status". */
  def getName: String
  /** The values by identifier, in model order. */
  def getEnumValues: java.util.Map[String, IMetaEnumValue]
}
