// Stand-in for the host runtime (not the product): string helpers.
package com.dravivo.shared.util

object StringUtils {
  /** The text after the last separator, or "" when there is none. */
  def substringAfterLast(str: String, separator: String): String = {
    val index = str.lastIndexOf(separator)
    if (index < 0) "" else str.substring(index + separator.length)
  }
}
