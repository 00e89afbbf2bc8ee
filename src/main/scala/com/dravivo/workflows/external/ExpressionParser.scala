/*
 * Parses expression strings into Expression objects, which are evaluated against an
 * ExecutionContext and a VariableMap of named values.
 */
package com.dravivo.workflows.external

object VariableMap {
  /**
   * toMap keeps the last pair for a repeated name, so ("a", x), ("a", y) maps a to y.
   */
  def apply(variables: (String, AnyRef)*): VariableMap = new VariableMap(variables.toMap)
}

case class VariableMap private(variables: Map[String, AnyRef]) {
  def toMap: Map[String, AnyRef] = variables
}

/**
  * Interface for xpath / other expressions.
  */
trait Expression {
  def original: String
  def evaluate[T](context: ExecutionContext, variableMap: VariableMap): T
}

/**
  * Interface for Expression parsing.
  */
trait ExpressionParser {
  def parse(expression: String): Expression
}
