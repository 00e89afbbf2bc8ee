package com.dravivo.workflows.external.actions

import java.util.UUID

/**
  * Signals the engine to jump to a specific activity.
  *
  * @param activityId The id of the activity to jump to.
  */
case class JumpTo(activityId: UUID) extends JumpToAction
