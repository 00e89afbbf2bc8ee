// Stand-in for the host runtime (not the product): the identifier of a stored object.
package com.dravivo.systemwideinterfaces.core

/** Unique across all entities; two identifiers of one object are equal. */
trait IDravivoIdentifier {
  def toLong(): Long
}
