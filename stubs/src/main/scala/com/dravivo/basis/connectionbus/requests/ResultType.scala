// Stand-in for the host runtime (not the product): what a get request returns.
package com.dravivo.basis.connectionbus.requests

sealed trait ResultType

object ResultType {
  /** Rows of the selected columns; column 0 holds the object id. */
  case object RAW extends ResultType
  /** Rows that SchemeManager.getInstance turns into objects. */
  case object ENTITY extends ResultType
}
