/*
 * Holds a microflow name and its parameters, built from model mapping data by parsing each
 * mapping's expression with the given parser.
 */
package com.dravivo.workflows.definition.activities
import com.dravivo.workflows.external
import com.dravivo.workflows.model
import com.dravivo.workflows.model.workflows.ModelMicroflowCallParameterMapping

case class MicroflowCallSettings(microflowName: String, parameters: List[MicroflowParameter])

object MicroflowCallSettings {
  /**
   * Takes the microflow name and parameter mappings from the model reference and passes them to
   * the three-argument factory.
   */
  def apply(expressionParser: external.ExpressionParser, source: model.MicroflowReference): MicroflowCallSettings =
    MicroflowCallSettings(expressionParser, source.microflow, source.parameterMappings)

  /**
   * Each mapping becomes one parameter in iteration order, so an empty mapping collection yields
   * an empty parameter list.
   */
  def apply(expressionParser: external.ExpressionParser, microflowName: String, parameterMappings: Iterable[ModelMicroflowCallParameterMapping]): MicroflowCallSettings =
    MicroflowCallSettings(microflowName, parameterMappings.map(m => MicroflowParameter(m.parameter, expressionParser.parse(m.expression))).toList)
}
