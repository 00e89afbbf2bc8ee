package com.dravivo.workflows.external

/**
  * Interface for condition parsing.
  */
trait ConditionParser {
  /**
   * Turns condition text into a Condition evaluated later per context.
   */
  def parse(condition: String): Condition
}
