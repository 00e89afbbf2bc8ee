// Stand-in for the host runtime (not the product): parsing expressions and resolving XPath constraint variables.
package com.dravivo.languages

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.languages.mxexpressions.{Evaluation, Expression, MxExpressionImpl}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object LanguageParserUtil {
  /** Variables offered to a constraint. */
  trait VariableLookup {
    def getVariable(name: String): Option[DravivoValue]
  }

  def parseMxExpression(component: LocalComponent, expression: String): MxExpressionImpl =
    new MxExpressionImpl(expression, Expression.parse(expression, component.schemeManager.metaModel))

  private val StringOrVariable = """('(?:[^']|'')*')|\$([A-Za-z_][\w.]*)((?:/[A-Za-z_][\w.]*)*)""".r

  /**
   * Replaces each `$Name` and `$Name/Member/...` outside string literals with a literal: 'text',
   * a number, true/false, empty, an enumeration value's 'identifier', or an object's id.
   */
  def resolveMxPathConstraintVariables(context: Context, lookup: VariableLookup, xpathConstraint: String): String = {
    val evaluation = new Evaluation(Some(context), lookup.getVariable)
    StringOrVariable.replaceAllIn(xpathConstraint, m =>
      scala.util.matching.Regex.quoteReplacement(
        if (m.group(1) != null) m.group(1)
        else literal(Expression.Path(m.group(2), m.group(3).split('/').toSeq.filter(_.nonEmpty)).evaluate(evaluation))
      ))
  }

  private def literal(value: DravivoValue): String = value match {
    case EmptyValue => "empty"
    case StringValue(s) => "'" + s.replace("'", "''") + "'"
    case BooleanValue(b) => b.toString
    case IntegerValue(n) => n.toString
    case DecimalValue(d) => d.toPlainString
    case DateTimeValue(d) => d.getTime.toString
    case EnumerationValue(e) => "'" + e.getIdentifier.replace("'", "''") + "'"
    case IdentifierValue(id) => id.toLong().toString
    case ObjectValue(obj) => obj.getId.toLong().toString
    case other => throw new DravivoRuntimeException(s"No XPath literal for $other.")
  }
}
