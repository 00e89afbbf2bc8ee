/*
 * Turns constraint strings into UserConstraint values that are resolved later. Parse only stores
 * the string with the entity factory. toString then fills its variables from the workflow's
 * VariableMap, using the runtime Context taken from the execution context.
 * WorkflowScopeVariableLookup connects the map to LanguageParserUtil's lookup.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.LanguageParserUtil.VariableLookup
import com.dravivo.workflows.definition.{UserConstraint, UserConstraintParser}
import com.dravivo.workflows.external.{EntityInstance, ExecutionContext, VariableMap}

class DravivoUserConstraintParser(dravivoEntityInstanceFactory: DravivoEntityInstanceFactory) extends UserConstraintParser {
  /**
   * Nothing is checked here; the string is kept as is and read only when toString runs.
   */
  override def parse(constraint: String): UserConstraint = DravivoUserConstraint(dravivoEntityInstanceFactory, constraint)
}

case class DravivoUserConstraint(dravivoEntityInstanceFactory: DravivoEntityInstanceFactory, xpathConstraint: String) extends UserConstraint {
  override def toString(context: ExecutionContext, variableMap: VariableMap): String =
    // An empty constraint returns an empty string at once, so no runtime context is fetched or
    // cast.
    if (xpathConstraint.isEmpty) ""
    else LanguageParserUtil.resolveMxPathConstraintVariables(DravivoWorkflowContext.runtimeContext(context).asInstanceOf[Context], WorkflowScopeVariableLookup(dravivoEntityInstanceFactory, variableMap), xpathConstraint)
}

private case class WorkflowScopeVariableLookup(dravivoEntityInstanceFactory: DravivoEntityInstanceFactory, variableMap: VariableMap) extends VariableLookup {
  override def getVariable(name: String): Option[DravivoValue] = {
    // A name missing from the map gives None. Entity instances become an ObjectValue of their
    // Dravivo object; all other values go through DravivoValue.
    variableMap.variables.get(name).map[DravivoValue]({
      case e: EntityInstance => ObjectValue(dravivoEntityInstanceFactory.getDravivoObject(e))
      case e => DravivoValue(e)
    })
  }
}
