// Stand-in for the host runtime (not the product): an error shown to the end user.
package com.dravivo.systemwideinterfaces.core

class UserException(val category: UserException.ExceptionCategory, message: String) extends RuntimeException(message)

object UserException {
  sealed trait ExceptionCategory
  object ExceptionCategory {
    case object Custom extends ExceptionCategory
    case object Security extends ExceptionCategory
  }
}
