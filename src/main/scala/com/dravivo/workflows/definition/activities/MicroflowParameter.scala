/*
 * Pairs a parameter name with an Expression; the chained package clauses let the relative external
 * import resolve.
 */
package com.dravivo.workflows
package definition
package activities

import external._

case class MicroflowParameter(
  name: String,
  expression: Expression
)
