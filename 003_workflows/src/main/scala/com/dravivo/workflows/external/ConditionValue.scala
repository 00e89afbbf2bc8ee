package com.dravivo.workflows.external

/**
 * A value an EvaluatedCondition can test; describe gives readable text.
 */
trait ConditionValue {
  def describe: String
}
