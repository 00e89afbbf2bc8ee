// Stand-in for the host runtime (not the product): event topics and property keys.
package com.dravivo.basis.event

object EventConstants {
  val ModelLoadedTopic: String = "com/dravivo/events/model/loaded"
  val ModelReloadedTopic: String = "com/dravivo/events/model/reloaded"
  val RuntimeBeforeStartupActionTopic: String = "com/dravivo/events/runtime/beforeStartupAction"
  val RefreshObjectTopic: String = "com/dravivo/events/client/refreshObject"
  val RefreshClassTopic: String = "com/dravivo/events/client/refreshClass"

  /** The property of the model events that holds the ProjectModelStore. */
  val ModelStore: String = "modelStore"
  val Context: String = "context"
  val Guid: String = "guid"
  val EntityName: String = "entityName"
}
