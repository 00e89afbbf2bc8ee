/*
 * Builds a runtime Page from a model page reference by parsing each parameter expression with the
 * given parser and converting the model location into a PageLocation.
 */
package com.dravivo.workflows.definition

import com.dravivo.workflows.model.workflows._
import com.dravivo.workflows.external.ExpressionParser

case class Page(name: String, parameters: Seq[PageParameter], location: PageLocation)

object Page {

  def apply(expressionParser: ExpressionParser, page: ModelPageReference): Page = Page(
    page.page,
    page.parameters.map(mpp => PageParameter(mpp.parameter, expressionParser.parse(mpp.expression))),
    PageLocation(page.location)
  )

  /**
   * An absent reference yields None, and the parser is not called.
   */
  def apply(expressionParser: ExpressionParser, page: Option[ModelPageReference]): Option[Page] =
    page.map(p => apply(expressionParser, p))

}
