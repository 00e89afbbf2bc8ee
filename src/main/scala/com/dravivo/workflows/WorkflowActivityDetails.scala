package com.dravivo.workflows

import java.util.UUID

/**
 * An activity of a workflow's model: a current activity or a target of a jump.
 */
trait WorkflowActivityDetails {
  def getId: UUID

  def getCaption(): String

  def getType(): WorkflowActivityType
}
