/*
 * A user target with no constraint, which never auto-assigns a single user.
 */
package com.dravivo.workflows.definition.activities

case class NoConstraintUserTarget() extends UserTarget {
  override val autoAssignSingleTargetUser = false
}
