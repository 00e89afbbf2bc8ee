/*
 * Result of evaluating a Condition, which decides whether a given ConditionValue satisfies it.
 */
package com.dravivo.workflows.external

trait EvaluatedCondition {
  def matches(value: ConditionValue): Boolean
}
