// Stand-in for the host runtime (not the product): commits the objects a client changed.
package com.dravivo.webui.actions.client

import java.util.Date

import scala.jdk.CollectionConverters._

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.MetaObject
import com.dravivo.basis.value.DravivoValue
import com.dravivo.modelstorage.AttributeType
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.JsObject

class CommitExecutor(webUI: WebUI, core: InternalCore) {
  /**
   * Applies the changes listed under OBJECTS (except objects whose guid is excluded) and commits
   * those objects in the client context (in its transaction, if one is open). Left(404) when an
   * object is not found.
   */
  def apply(
      clientContext: ClientContext,
      parameterMap: Map[String, DravivoValue],
      jsonParams: JSONObject,
      excludeGuids: Set[String]
  ): Either[Int, JsObject] = {
    val listed = Option(jsonParams.json.optJSONArray(RuntimeOperationConstants.OBJECTS)).map(_.asScala.toSeq).getOrElse(Nil)
    val changed = listed.collect { case o: org.json.JSONObject => o }
      .filterNot(o => excludeGuids.contains(String.valueOf(o.get(RuntimeOperationConstants.GUID))))
      .map { o =>
        val obj = core.retrieveId(clientContext, core.createDravivoIdentifier(String.valueOf(o.get(RuntimeOperationConstants.GUID))))
        Option(obj).foreach { found =>
          Option(o.optJSONObject(RuntimeOperationConstants.CHANGES)).foreach { changes =>
            changes.keySet.asScala.foreach(member => found.setValue(clientContext, member, value(found, member, changes.get(member))))
          }
        }
        obj
      }
    if (changed.contains(null)) Left(404)
    else {
      core.commit(clientContext, changed.asJava)
      Right(JsObject.empty)
    }
  }

  /** A JSON value in the member's form: ids for associations, numbers by attribute type, dates from milliseconds. */
  private def value(obj: IDravivoObject, member: String, json: Any): Any = {
    val meta = obj.getMetaObject.asInstanceOf[MetaObject]
    def id(v: Any): IDravivoIdentifier = core.createDravivoIdentifier(String.valueOf(v))
    (json, meta.attributes.get(member).map(_.attributeType)) match {
      case (org.json.JSONObject.NULL, _) => null
      case (array: org.json.JSONArray, None) => array.asScala.map(id).toList.asJava
      case (v, None) => id(v)
      case (n: java.lang.Number, Some(AttributeType.IntegerType | AttributeType.LongType)) => java.lang.Long.valueOf(n.longValue)
      case (n: java.lang.Number, Some(AttributeType.DecimalType)) => new java.math.BigDecimal(n.toString)
      case (n: java.lang.Number, Some(AttributeType.DateTimeType)) => new Date(n.longValue)
      case (v, _) => v
    }
  }
}
