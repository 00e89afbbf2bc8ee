/*
 * Adapts the Dravivo expression language to the workflow condition interfaces. The parser hands a
 * condition string to the expression parser and wraps the resulting expression as a condition.
 * Each evaluation runs that expression against a context and variable map to get a raw value. That
 * value is then compared with the condition values the workflow expects, by pairing their runtime
 * types.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.value._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external._

case class DravivoCondition(dravivoExpression: DravivoExpression) extends Condition {

  override def evaluate(context: ExecutionContext, variableMap: VariableMap): EvaluatedCondition =
    // Keeps the unconverted DravivoValue so that matches can pattern-match on its concrete type.
    DravivoEvaluatedCondition(dravivoExpression.evaluateRaw(context, variableMap))

  override def originalCondition: String = dravivoExpression.original
}

case class DravivoEvaluatedCondition(dravivoValue: DravivoValue) extends EvaluatedCondition {

  /**
   * An enumeration matches the string "EnumerationName.Identifier". An empty result matches only
   * an Empty or Void condition. Any pairing not listed, such as an Empty condition against a
   * boolean, throws.
   */
  override def matches(value: ConditionValue): Boolean = (value, dravivoValue) match {
    case (BooleanConditionValue(a), BooleanValue(b)) => a == b
    // For example, identifier Red in enumeration Color matches only the string "Color.Red".
    case (EnumerationConditionValue(a), EnumerationValue(b)) => a == s"${b.getEnumeration.getName}.${b.getIdentifier}"
    case ((EmptyConditionValue | VoidConditionValue), EmptyValue) => true
    // Without this case an Empty condition against an enumeration would reach the catch-all and
    // throw instead of returning false.
    case (EmptyConditionValue, EnumerationValue(_)) => false
    // Runs after the Empty/Void case, so a Boolean or enumeration condition against an empty
    // result yields false rather than throwing.
    case (_, EmptyValue) => false
    case _ => throw new DravivoRuntimeException(s"Unexpected type of condition. Trying to compare ${value.getClass.getSimpleName}('${value.describe}') to ${dravivoValue.getClass.getSimpleName}('${dravivoValue.toString}').")
  }
}

class DravivoConditionParser(expressionParser: DravivoExpressionParser) extends ConditionParser {

  override def parse(condition: String): Condition =
    // Parsing happens once here, and the returned condition can then be evaluated repeatedly with
    // different contexts.
    DravivoCondition(expressionParser.parse(condition))
}
