package com.dravivo.workflows.definition

import com.dravivo.webui.model.forms.ModelFormLocation

sealed trait PageLocation

object PageLocation {

  /**
   * A value outside these three cases throws a MatchError.
   */
  def apply(location: ModelFormLocation): PageLocation =
    location match {
      case ModelFormLocation.CONTENT    => NormalLocation
      case ModelFormLocation.POPUP      => PopupLocation
      case ModelFormLocation.MODALPOPUP => ModalPopupLocation
    }

}
