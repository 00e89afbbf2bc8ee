// Stand-in for the host runtime (not the product): the host's JSON object, handing on to the org.json library.
package com.dravivo.thirdparty.org.json

/** The raw parameters of a client request. */
class JSONObject(private[dravivo] val json: org.json.JSONObject) {
  /** Parses JSON text. */
  def this(source: String) = this(new org.json.JSONObject(source))

  def has(key: String): Boolean = json.has(key)

  override def toString: String = json.toString
}
