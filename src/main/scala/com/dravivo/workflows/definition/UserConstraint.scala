/*
 * Constraints are parsed from strings by a UserConstraintParser and rendered to text against an
 * execution context and variable map.
 */
package com.dravivo.workflows.definition

import com.dravivo.workflows.external.{ExecutionContext, VariableMap}

trait UserConstraint {
  def toString(context: ExecutionContext, variableMap: VariableMap): String
}

trait UserConstraintParser {
  def parse(constraint: String): UserConstraint
}
