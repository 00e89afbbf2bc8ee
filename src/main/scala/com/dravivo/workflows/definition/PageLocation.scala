/*
 * Models where a page is shown as one of three locations, converted from the form location model
 * by PageLocation.apply.
 */
package com.dravivo.workflows.definition

import com.dravivo.webui.model.forms.ModelFormLocation

sealed trait PageLocation

case object NormalLocation extends PageLocation

case object PopupLocation extends PageLocation

case object ModalPopupLocation extends PageLocation

object PageLocation {

  def apply(location: ModelFormLocation): PageLocation =
    // Any value other than these three cases raises a MatchError.
    location match {
      case ModelFormLocation.CONTENT    => NormalLocation
      case ModelFormLocation.POPUP      => PopupLocation
      case ModelFormLocation.MODALPOPUP => ModalPopupLocation
    }

}
