/*
 * Renders workflow text either from a fixed string or from a parsed template filled by evaluated
 * argument expressions. The companion's apply parses the template text and each argument
 * expression once, up front. At render time, toString evaluates every argument against the
 * execution context and variable map and hands the values, in list order, to the parsed template.
 * The plain string form ignores both inputs and returns its text unchanged.
 */
package com.dravivo.workflows.definition

import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.workflows.external.{
  ExecutionContext,
  Expression,
  ExpressionParser,
  TemplateParser,
  VariableMap
}

trait TextTemplate {
  def template: String
  def argumentExpressions: List[String]
  def toString(context: ExecutionContext, variableMap: VariableMap): String
}

object TextTemplate {
  def apply(
      templateParser: TemplateParser,
      expressionParser: ExpressionParser,
      stringTemplate: ModelStringTemplate
  ): TextTemplate = {
    TextTemplateWithArguments(
      templateParser.parse(stringTemplate.text),
      stringTemplate.arguments.view
        .map(a => expressionParser.parse(a.expression))
        .toList
    )
  }

  def apply(text: String): TextTemplate = StringTextTemplate(text)
}

case class TextTemplateWithArguments(
    val parsedTemplate: com.dravivo.workflows.external.ParsedTemplate,
    val arguments: List[Expression]
) extends TextTemplate {
  override def template: String = parsedTemplate.original

  override def argumentExpressions: List[String] =
    arguments.map(_.original)

  def toString(
      context: ExecutionContext,
      variableMap: VariableMap
  ): String = {
    // Every argument is evaluated on each call, and an exception from any expression propagates
    // out of the whole render.
    val argValues = arguments.map(_.evaluate[Any](context, variableMap))
    parsedTemplate.evaluate(argValues)
  }
}

case class StringTextTemplate(val text: String) extends TextTemplate {
  override def template: String = text

  override def argumentExpressions: List[String] =
    List()

  override def toString(
      context: ExecutionContext,
      variableMap: VariableMap
  ): String = {
    text
  }

}
