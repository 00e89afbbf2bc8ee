/*
 * Input for a jump-to request: the optional workflow and the action chosen for each current
 * activity.
 */
package com.dravivo.workflows.external.actions

import com.dravivo.workflows.instance.Workflow

case class ApplyJumpToDetails(
                               workflow: Option[Workflow],
                               currentActivities: Iterable[CurrentActivityApplication]
                             )
