/*
 * Marker type for the action chosen for one current activity.
 */
package com.dravivo.workflows.external.actions

trait JumpToAction
