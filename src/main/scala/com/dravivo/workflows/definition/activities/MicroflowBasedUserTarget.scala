/*
 * Holds a user target that picks its users by calling a microflow.
 */
package com.dravivo.workflows.definition.activities

case class MicroflowBasedUserTarget(microflowCallSettings: MicroflowCallSettings, autoAssignSingleTargetUser: Boolean) extends UserTarget
