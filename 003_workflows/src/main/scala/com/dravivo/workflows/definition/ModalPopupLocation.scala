package com.dravivo.workflows.definition

/**
 * A separate singleton from PopupLocation, so the two never compare equal.
 */
case object ModalPopupLocation extends PageLocation
