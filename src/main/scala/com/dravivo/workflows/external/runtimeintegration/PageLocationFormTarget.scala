/*
 * Translates a workflow page location into the feedback form target used to open a page: a normal
 * location maps to content, a popup to a window, and a modal popup to a modal.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.workflows.definition.PageLocation
import com.dravivo.workflows.definition.NormalLocation
import com.dravivo.workflows.definition.PopupLocation
import com.dravivo.workflows.definition.ModalPopupLocation
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget

/**
 * A stateless lookup with no side effects.
 */
object PageLocationFormTarget {
  /**
   * Any PageLocation other than these three throws MatchError at runtime.
   */
  def toFormTarget(location: PageLocation): FormTarget = location match {
    case NormalLocation => FormTarget.CONTENT
    case PopupLocation => FormTarget.WINDOW
    case ModalPopupLocation => FormTarget.MODAL
  }
}
