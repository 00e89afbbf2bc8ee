/*
 * Defines a user-task activity: who it targets, which page and texts it shows, and which outgoing
 * flow each outcome takes.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID

import com.dravivo.workflows.definition.{Page, TextTemplate, WorkflowActivityDefinition, WorkflowUserTaskDefinition}
import com.dravivo.workflows.external.Expression

case class UserTaskActivityDefinition(override val id: UUID,
                                      override val caption: String,
                                      taskDefinition: WorkflowUserTaskDefinition,
                                      page: Page,
                                      subject: TextTemplate,
                                      description: TextTemplate,
                                      dueDate: Option[Expression],
                                      userTargeting: UserTarget,
                                      onCreated: Option[MicroflowCallSettings],
                                      onStateChanged: Option[MicroflowCallSettings],
                                      outgoingFlows: List[UserTaskOutcomeFlow],
                                      merge: Option[WorkflowActivityDefinition],
                                      taskCompletion: UserTaskInputCompletion
                                     ) extends OutcomeBasedActivityDefinition {
  /**
   * The type name comes from the completion setting, so a multi-input task reports
   * "MultiInputUserTask" whatever else is set.
   */
  override val typeName: String = taskCompletion.typeName
}
