// Stand-in for the host runtime (not the product): helpers for microflow actions.
package com.dravivo.modules.microflowengine.actions

import com.dravivo.languages.mxexpressions.MxExpressionImpl

object MicroflowAction {
  /** The names of the variables that the expressions read. */
  def referencedVariables(expressions: MxExpressionImpl*): Set[String] = expressions.flatMap(_.referencedVariables).toSet
}
