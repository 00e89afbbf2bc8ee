// Stand-in for the host runtime (not the product): a client action that a plug-in handles.
package com.dravivo.webui.requesthandling

import spray.json.JsObject

trait ExternalClientAction {
  def name: String

  /** Left(status) answers with a status only (200: done); Right(json) answers with a body. */
  def execute(clientContext: ClientContext, params: JsObject): Either[Int, JsObject]
}
