/*
 * A user target whose users are limited by a system-user XPath constraint.
 */
package com.dravivo.workflows.definition.activities

import com.dravivo.workflows.definition.UserConstraint

case class SystemUserXPathConstraintBasedUserTarget(constraint: UserConstraint, autoAssignSingleTargetUser: Boolean) extends UserTarget
