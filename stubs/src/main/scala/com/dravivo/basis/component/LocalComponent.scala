// Stand-in for the host runtime (not the product): the application component of the runtime.
package com.dravivo.basis.component

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.{MetaModel, ObjectStore, SchemeManager}
import com.dravivo.modelstorage.ProjectModelStore

class LocalComponent private[dravivo] (modelStore: ProjectModelStore) {
  val schemeManager: SchemeManager = new SchemeManager(new MetaModel(modelStore.getComponentStore), new ObjectStore)
  val core: InternalCore = new InternalCore(schemeManager, modelStore)
  val connectionBus: ConnectionBus = new ConnectionBus(schemeManager)
}
