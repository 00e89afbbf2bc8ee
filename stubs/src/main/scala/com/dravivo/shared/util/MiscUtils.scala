// Stand-in for the host runtime (not the product): small general helpers.
package com.dravivo.shared.util

import scala.reflect.ClassTag

object MiscUtils {
  implicit class AnyValueOps(value: Any) {
    /** Some(value) when it is a (non-null) T, None otherwise. */
    def asOptionOf[T: ClassTag]: Option[T] = value match {
      case t: T => Some(t)
      case _ => None
    }
  }
}
