// Stand-in for the host runtime (not the product): the loaded application model.
package com.dravivo.modelstorage

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/**
 * The application model: modules with their documents and the domain model (in the component
 * store), project settings parts, the mapping of system text keys to text ids, and the texts by id.
 */
class ProjectModelStore(
    componentStore: ComponentStore,
    projectSettings: ProjectSettings,
    systemTextKeyMapping: Map[String, String] = Map.empty,
    val texts: Map[String, String] = Map.empty
) {
  def getComponentStore: ComponentStore = componentStore
  def getProjectSettings: ProjectSettings = projectSettings
  def getSystemTextKeyMapping: java.util.Map[String, String] = systemTextKeyMapping.asJava
}

/** The project settings: parts of any class, found by class. */
class ProjectSettings(parts: Seq[AnyRef]) {
  def part[T: ClassTag]: Option[T] = parts.collectFirst { case part: T => part }
}
