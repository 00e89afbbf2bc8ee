// Stand-in for the host runtime (not the product): a client operation that a plug-in handles.
package com.dravivo.webui.requesthandling

import com.dravivo.basis.value.DravivoValue
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.model.forms.ModelRuntimeOperation
import spray.json.JsObject

trait ExternalRuntimeOperationExecutor {
  /** The operation name the client calls. */
  def name: String

  /** Left(status) answers with a status only (200: done); Right(json) answers with a body. */
  def apply(
      clientContext: ClientContext,
      jsonParams: JSONObject,
      operation: ModelRuntimeOperation,
      parameterMap: Map[String, DravivoValue]
  ): Either[Int, JsObject]
}
