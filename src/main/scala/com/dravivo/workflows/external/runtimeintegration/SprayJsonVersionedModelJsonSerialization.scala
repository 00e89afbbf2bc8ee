/*
 * Converts a WorkflowModelVersion to and from a compact JSON string, using the spray-json formats
 * declared in VersionedModelProtocol.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.workflows.definition.migration.VersionedModel.WorkflowModelVersion
import com.dravivo.workflows.definition.migration.VersionedModelJsonSerialization
import spray.json._

object SprayJsonVersionedModelJsonSerialization extends VersionedModelJsonSerialization {
  import VersionedModelProtocol._

  override def toJSON(model: WorkflowModelVersion): String = model.toJson.compactPrint

  /**
   * Invalid JSON fails while parsing, and JSON of the wrong shape fails while converting.
   */
  override def fromJSON(json: String): WorkflowModelVersion = json.parseJson.convertTo[WorkflowModelVersion]
}
