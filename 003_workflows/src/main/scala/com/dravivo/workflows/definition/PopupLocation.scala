package com.dravivo.workflows.definition

/**
 * Singleton: every reference to PopupLocation is the same instance.
 */
case object PopupLocation extends PageLocation
