/*
 * Defines the values a condition can be tested against; each one renders itself as text through
 * describe.
 */
package com.dravivo.workflows.external

trait ConditionValue {
  def describe: String
}

case object VoidConditionValue extends ConditionValue {
  override def describe: String = "<void>"
}

case object EmptyConditionValue extends ConditionValue {
  override def describe: String = "<empty>"
}

/**
 * Case class equality compares valueQualifiedName, so two values with the same name are equal.
 */
case class EnumerationConditionValue(valueQualifiedName: String)
  extends ConditionValue {
  def describe: String = valueQualifiedName
}

case class BooleanConditionValue(value: Boolean) extends ConditionValue {
  def describe: String = value.toString
}
