// Stand-in for the host runtime (not the product): a model text template with its argument expressions.
package com.dravivo.model.microflows

/**
 * The text holds placeholders {1}, {2}, ... that the arguments fill in order.
 */
case class ModelStringTemplate(text: String, arguments: Seq[ModelStringTemplateArgument])

case class ModelStringTemplateArgument(expression: String)
