// Stand-in for the host runtime (not the product): the runtime as a plug-in sees it, built from an application model.
package com.dravivo.basis.component

import scala.jdk.CollectionConverters._

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.event.EventConstants
import com.dravivo.core.Core
import com.dravivo.modelstorage.ProjectModelStore
import org.osgi.service.event.{Event, EventHandler}

/** An event the runtime was asked to send. */
case class SentEvent(topic: String, properties: Map[String, Any])

/**
 * The runtime of one application model: its main component (core, object store, connection bus)
 * and its action registry. It records the events it is asked to send.
 */
class MxRuntime(modelStore: ProjectModelStore) {
  private val mainComponent = new LocalComponent(modelStore)
  private var modelClasses = Map.empty[String, Class[_]]
  private var events = Vector.empty[SentEvent]
  Core.metaModel = mainComponent.schemeManager.metaModel

  def registerModelClasses(classes: Map[String, Class[_]]): Unit = synchronized(modelClasses ++= classes)

  /** Host side: the model classes registered so far. */
  def registeredModelClasses: Map[String, Class[_]] = synchronized(modelClasses)

  def getMainComponent: LocalComponent = mainComponent

  def getActionRegistry: IActionRegistry = mainComponent.core.actionRegistry

  def sendEvent(topic: String, properties: (String, Any)*): Unit = synchronized(events :+= SentEvent(topic, properties.toMap))

  /** Host side: the events sent so far, in order. */
  def sentEvents: Seq[SentEvent] = synchronized(events)

  /** Host side: a model event (loaded, reloaded, before start-up) carrying the model store. */
  def modelEvent(topic: String): Event =
    new Event(topic, Map[String, AnyRef](EventConstants.ModelStore -> modelStore).asJava)

  /** Host side: starts up as the runtime does: the model-loaded event, then the before-start-up event. */
  def startUp(handlers: EventHandler*): Unit = {
    handlers.foreach(_.handleEvent(modelEvent(EventConstants.ModelLoadedTopic)))
    handlers.foreach(_.handleEvent(modelEvent(EventConstants.RuntimeBeforeStartupActionTopic)))
  }
}
