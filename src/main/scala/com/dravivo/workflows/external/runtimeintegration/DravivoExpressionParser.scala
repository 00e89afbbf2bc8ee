/*
 * Turns expression text into an expression object that holds the parsed form, the source text and
 * the parser's factory. On evaluation, workflow variables are converted into runtime values and
 * the expression runs against the runtime context taken from the ExecutionContext. Object results
 * come back as EntityInstance and identifier results as EntityId.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{IdentifierValue, DravivoValue, ObjectValue}
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.workflows.external.{EntityId, EntityInstance, ExecutionContext, Expression, ExpressionParser, VariableMap}

case class DravivoExpression(dravivoEntityInstanceFactory: DravivoEntityInstanceFactory, expression: MxExpressionImpl, original: String) extends Expression  {

  /**
   * Entity instances must come from the same factory, or getDravivoObject throws.
   */
  private[runtimeintegration] def evaluateRaw(context: ExecutionContext, variableMap: VariableMap): DravivoValue = {
    // Variables are mapped into Dravivo values first, because the expression engine cannot read
    // EntityInstance or EntityId.
    val dravivoVariables = variableMap.toMap.map {
      // Throws for an entity instance that does not wrap a runtime object.
      case (name, e: EntityInstance) => name -> ObjectValue(dravivoEntityInstanceFactory.getDravivoObject(e))
      case (name, id: EntityId) => name -> DravivoValue(DravivoEntityId.getDravivoIdentifier(id))
      case (name, other) => name -> DravivoValue(other)
    }

    // The cast expects the runtime context held by the workflow context to be an action Context.
    expression.evaluate(Some(DravivoWorkflowContext.runtimeContext(context).asInstanceOf[Context]), dravivoVariables)
  }

  override def evaluate[T](context: ExecutionContext, variableMap: VariableMap): T = evaluateRaw(context, variableMap) match {
    // The wrapper keeps the runtime context, so its later reads and writes use that context.
    case ObjectValue(value) => dravivoEntityInstanceFactory.fromDravivoObject(DravivoWorkflowContext.runtimeContext(context), value).asInstanceOf[T]
    case IdentifierValue(value) => DravivoEntityId.fromDravivoIdentifier(value).asInstanceOf[T]
    // Any other result is unwrapped with get.
    case value => value.get.asInstanceOf[T]
  }

}

class DravivoExpressionParser(component: LocalComponent) extends ExpressionParser {
  /**
   * Every expression this parser creates shares this one factory.
   */
  private val dravivoEntityInstanceFactory = new DravivoEntityInstanceFactory(component.schemeManager)

  override def parse(expression: String): DravivoExpression = {
    DravivoExpression(
      dravivoEntityInstanceFactory,
      LanguageParserUtil.parseMxExpression(component, expression),
      expression)
  }
}
