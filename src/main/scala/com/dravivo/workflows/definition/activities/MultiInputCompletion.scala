/*
 * Multi-input completion: how many user inputs are needed, and how their votes decide.
 */
package com.dravivo.workflows.definition.activities

final case class MultiInputCompletion(targetUserInput: TargetUserInput, completionCriteria: InputCompletionCriteria) extends UserTaskInputCompletion {
  override def typeName: String = "MultiInputUserTask"
}
