/*
 * Forwards workflow log calls to an ILogNode. Trace and debug take by-name messages and check the
 * node's level first, so the message is built only when that level is on; other levels pass
 * straight through.
 */
package com.dravivo.workflows.external.runtimeintegration

import java.text.SimpleDateFormat
import java.util.Date

import com.dravivo.logging.ILogNode
import com.dravivo.workflows.external.Logger

/**
  * Makes a Workflow Logger using a Dravivo logNode.
  */
class DravivoLogger(logNode: ILogNode) extends Logger {
  /**
   * Without the isTraceEnabled check, passing msg would force the by-name string even when trace
   * is off.
   */
  override def trace(msg: =>String): Unit = { if(logNode.isTraceEnabled) logNode.trace(msg) }
  override def trace(msg: =>String, t: Throwable): Unit = { if(logNode.isTraceEnabled) logNode.trace(msg, t) }

  override def debug(msg: =>String): Unit = { if(logNode.isDebugEnabled) logNode.debug(msg) }
  override def debug(msg: =>String, t: Throwable): Unit = { if(logNode.isDebugEnabled) logNode.debug(msg, t) }

  override def info(msg: String): Unit = logNode.info(msg)
  override def info(msg: String, t: Throwable): Unit = logNode.info(msg, t)

  override def warn(msg: String): Unit = logNode.warn(msg)
  override def warn(msg: String, t: Throwable): Unit = logNode.warn(msg, t)

  override def error(t: Throwable): Unit = logNode.error(t)
  override def error(msg: String): Unit = logNode.error(msg)
  override def error(msg: String, t: Throwable): Unit = logNode.error(msg, t)

  /**
   * A new SimpleDateFormat per call means this non-thread-safe formatter is never shared; it uses
   * the default time zone.
   */
  override def formatTime(time: Date): String = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time)
}
