/*
 * Pairs a current activity's definition id with the action chosen for it.
 */
package com.dravivo.workflows.external.actions

import java.util.UUID

case class CurrentActivityApplication(
                                       activityId: UUID,
                                       action: JumpToAction
                                     )
