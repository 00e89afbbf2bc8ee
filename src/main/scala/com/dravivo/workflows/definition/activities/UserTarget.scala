package com.dravivo.workflows.definition.activities

/**
 * Every user targeting mode decides whether a sole target user gets auto-assigned.
 */
trait UserTarget {
  def autoAssignSingleTargetUser: Boolean
}
