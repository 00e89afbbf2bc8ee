/*
 * Answers name-to-id lookups from a map that the companion builds out of name and UUID pairs.
 */
package com.dravivo.workflows.external.runtimeintegration

import java.util.UUID

import com.dravivo.workflows.definition.{ModelOnlyId, WorkflowModelIdLookup}

class DravivoModelIdLookup(idMap: Map[String, ModelOnlyId]) extends WorkflowModelIdLookup {
  override def get(qualifiedName: String): Option[ModelOnlyId] = idMap.get(qualifiedName)
}

object DravivoModelIdLookup {

  def apply(namesToIds: (String, UUID)*): WorkflowModelIdLookup =
    // If a name repeats, it keeps its last UUID, because toMap keeps later pairs.
    new DravivoModelIdLookup(namesToIds.map(el => el._1 -> new ModelOnlyId(el._2)).toMap)
}
