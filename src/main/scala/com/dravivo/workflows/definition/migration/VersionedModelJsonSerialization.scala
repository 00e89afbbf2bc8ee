package com.dravivo.workflows.definition.migration

import com.dravivo.workflows.definition.migration.VersionedModel._

/**
 * Stores a versioned model as JSON text and reads it back.
 */
trait VersionedModelJsonSerialization {

  def toJSON(model: WorkflowModelVersion): String

  def fromJSON(json: String): WorkflowModelVersion

}
