// Stand-in for the host runtime (not the product): settings that a plug-in registers with defaults.
package com.dravivo.configuration

/** Extended by a plug-in to declare its settings. A setting has its default until the host sets a value. */
abstract class Configuration {
  protected def register[T](key: String, kind: Configuration.Kind[T], default: T): Configuration.Setting[T] =
    new Configuration.Setting(key, kind, default)
}

object Configuration {
  /** How a configured text becomes a value. */
  sealed abstract class Kind[T](val parse: String => T)
  object IntType extends Kind[Int](_.trim.toInt)
  object BooleanType extends Kind[Boolean](_.trim.toBoolean)

  class Setting[T] private[Configuration] (key: String, kind: Kind[T], default: T) {
    def value: T = configured.get(key).map(kind.parse).getOrElse(default)
  }

  @volatile private var configured = Map.empty[String, String]

  /** Host side: sets a value as text (as a configuration file would), or clears it with null. */
  def setValue(key: String, value: String): Unit = synchronized {
    configured = if (value == null) configured - key else configured.updated(key, value)
  }
}
