// Stand-in for the host runtime (not the product): where a page opens.
package com.dravivo.webui.model.forms

sealed trait ModelFormLocation

object ModelFormLocation {
  case object CONTENT extends ModelFormLocation
  case object POPUP extends ModelFormLocation
  case object MODALPOPUP extends ModelFormLocation
}
