// Stand-in for the host runtime (not the product): reading a client operation's constants and request parameters.
package com.dravivo.webui.actions.client

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.model.forms.ModelRuntimeOperation

object RuntimeOperationUtil {
  /** A modelled constant of the operation. */
  def getConstant(operation: ModelRuntimeOperation, key: String): String =
    operation.constants.getOrElse(key, throw new DravivoRuntimeException(s"The operation has no constant '$key'."))

  /** The id of the object the client acted on: the request's "guid" (a string or a number). */
  def getObjectGuidParameter(jsonParams: JSONObject): String =
    if (jsonParams.has(RuntimeOperationConstants.GUID)) String.valueOf(jsonParams.json.get(RuntimeOperationConstants.GUID))
    else throw new DravivoRuntimeException("The request has no object guid.")
}

object RuntimeOperationConstants {
  /** The request's changed objects to commit: an array of {"guid": id, "changes": {member: value}}. */
  val OBJECTS: String = "objects"
  private[dravivo] val GUID: String = "guid"
  private[dravivo] val CHANGES: String = "changes"
}
