package com.dravivo.workflows.external

/**
  * Interface for condition parsing into evaluated conditions.
  */

trait Condition {
  def originalCondition: String
  /**
   * Binds the variables in variableMap; the result is then matched against ConditionValue
   * instances.
   */
  def evaluate(context: ExecutionContext, variableMap: VariableMap): EvaluatedCondition
}
