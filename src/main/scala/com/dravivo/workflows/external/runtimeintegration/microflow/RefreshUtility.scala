/*
 * Pushes client refreshes through runtime events: one object-refresh event per given object,
 * carrying its id as a Long, then one class-refresh event per distinct entity type among those
 * objects.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.event.EventConstants._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class RefreshUtility(runtime: MxRuntime) {

  def refreshInClient(context: IContext, mxObjects: IDravivoObject*): Unit = {
    mxObjects.foreach(mxObject =>
      runtime.sendEvent(
        RefreshObjectTopic,
        Context -> context,
        Guid -> mxObject.getId.toLong
      ))
    refreshClassInClient(context, mxObjects: _*)
  }

  def refreshClassInClient(context: IContext, mxObjects: IDravivoObject*): Unit = {
    mxObjects
      .map(_.getType)
      .distinct
      .foreach(entityType =>
        runtime.sendEvent(
          RefreshClassTopic,
          Context -> context,
          EntityName -> entityType
        ))
  }

}
