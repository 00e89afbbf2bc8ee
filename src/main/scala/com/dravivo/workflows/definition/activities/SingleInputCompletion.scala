/*
 * Parameterless user-task completion variant whose type name is "UserTask".
 */
package com.dravivo.workflows.definition.activities

final case class SingleInputCompletion() extends UserTaskInputCompletion {
  override def typeName: String = "UserTask"
}
