// Stand-in for the host runtime (not the product): a modelled client operation and its named constants.
package com.dravivo.webui.model.forms

case class ModelRuntimeOperation(constants: Map[String, String])
