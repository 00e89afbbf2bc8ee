// Stand-in for the host runtime (not the product): log nodes, which keep the lines logged to them.
package com.dravivo.logging

trait ILogNode {
  def isTraceEnabled: Boolean
  def isDebugEnabled: Boolean
  def trace(message: String): Unit
  def trace(message: String, throwable: Throwable): Unit
  def debug(message: String): Unit
  def debug(message: String, throwable: Throwable): Unit
  def info(message: String): Unit
  def info(message: String, throwable: Throwable): Unit
  def warn(message: String): Unit
  def warn(message: String, throwable: Throwable): Unit
  def error(throwable: Throwable): Unit
  def error(message: String): Unit
  def error(message: String, throwable: Throwable): Unit
}

/** One logged line; throwable may be null. */
case class LogLine(node: String, level: String, message: String, throwable: Throwable)

/** A log node that records its lines; every level is enabled. */
class LogNode private[dravivo] (name: String) extends ILogNode {
  private var recorded = Vector.empty[LogLine]

  /** Host side: the lines logged so far. */
  def lines: Seq[LogLine] = synchronized(recorded)

  private def log(level: String, message: String, throwable: Throwable): Unit =
    synchronized(recorded :+= LogLine(name, level, message, throwable))

  override def isTraceEnabled: Boolean = true
  override def isDebugEnabled: Boolean = true
  override def trace(message: String): Unit = log("TRACE", message, null)
  override def trace(message: String, throwable: Throwable): Unit = log("TRACE", message, throwable)
  override def debug(message: String): Unit = log("DEBUG", message, null)
  override def debug(message: String, throwable: Throwable): Unit = log("DEBUG", message, throwable)
  override def info(message: String): Unit = log("INFO", message, null)
  override def info(message: String, throwable: Throwable): Unit = log("INFO", message, throwable)
  override def warn(message: String): Unit = log("WARN", message, null)
  override def warn(message: String, throwable: Throwable): Unit = log("WARN", message, throwable)
  override def error(throwable: Throwable): Unit = log("ERROR", String.valueOf(throwable.getMessage), throwable)
  override def error(message: String): Unit = log("ERROR", message, null)
  override def error(message: String, throwable: Throwable): Unit = log("ERROR", message, throwable)
}
