/*
 * Declares a logging contract for levels trace through error, each accepting a message with an
 * optional Throwable, plus a Date-to-String formatter.
 */
package com.dravivo.workflows.external

import java.util.Date

trait Logger {
  /**
   * Trace and debug take messages by name, so the string is built only if an implementation
   * evaluates it; info, warn and error take already-built strings.
   */
  def trace(msg: => String): Unit

  def trace(msg: => String, t: Throwable): Unit

  def debug(msg: => String): Unit

  def debug(msg: => String, t: Throwable): Unit

  def info(msg: String): Unit

  def info(msg: String, t: Throwable): Unit

  def warn(msg: String): Unit

  def warn(msg: String, t: Throwable): Unit

  def error(t: Throwable): Unit

  def error(msg: String): Unit

  def error(msg: String, t: Throwable): Unit

  def formatTime(time: Date): String
}
