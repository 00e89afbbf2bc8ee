package com.dravivo.workflows.external.actions

/**
  * Signals the engine not to jump to any specific activity.
  */
case object DoNothing extends JumpToAction
