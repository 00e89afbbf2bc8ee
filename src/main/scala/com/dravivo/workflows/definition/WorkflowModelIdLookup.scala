/*
 * Looks up a model-only id by its qualified name.
 */
package com.dravivo.workflows.definition

trait WorkflowModelIdLookup {

  def get(qualifiedName: String): Option[ModelOnlyId]
}
