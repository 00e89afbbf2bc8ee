// Stand-in for the host runtime (not the product): expression and message helpers of the microflow engine.
package com.dravivo.modules.microflowengine

import scala.jdk.CollectionConverters._

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.model.microflows.ModelStringTemplateArgument
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

object MicroflowUtil {
  /** Parses the expression of each template argument. */
  def createMicroflowExpressionsFromTemplate(
      component: LocalComponent,
      arguments: java.util.List[_ <: ModelStringTemplateArgument]
  ): java.util.List[MxExpressionImpl] =
    arguments.asScala.map(a => LanguageParserUtil.parseMxExpression(component, a.expression)).asJava

  /** The plain values of the expressions, evaluated against the variables. */
  def translateMicroflowExpressionListToEvaluatedValueArray(
      context: IContext,
      variables: Map[String, DravivoValue],
      expressions: java.util.List[MxExpressionImpl]
  ): Array[AnyRef] =
    expressions.asScala.map(_.evaluate(Some(Context.of(context)), variables).get.asInstanceOf[AnyRef]).toArray

  /**
   * Fills `{1}`, `{2}`, ... with params(0), params(1), ... (enumeration values as their identifier,
   * empty as ""); `{{` is a literal `{`.
   */
  def formatMessage(template: String, params: Array[AnyRef]): String =
    """\{\{|\{(\d+)\}""".r.replaceAllIn(template, m => scala.util.matching.Regex.quoteReplacement(
      if (m.group(1) == null) "{"
      else params.lift(m.group(1).toInt - 1) match {
        case Some(null) => ""
        case Some(e: IMetaEnumValue) => e.getIdentifier
        case Some(value) => String.valueOf(value)
        case None => m.matched
      }
    ))
}
