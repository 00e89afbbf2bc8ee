/*
 * Bundles the outcome of a conflict analysis; toString gives empty text, a single conflict as is,
 * or each conflict on its own dash-led line.
 */
package com.dravivo.workflows.engine.versioning

import com.dravivo.workflows.engine.versioning.VersionConflicts.VersioningConflict

case class AnalysisResult(hasConflicts: Boolean, conflicts: List[VersioningConflict]) {
  override def toString: String = conflicts match {
    case Nil => ""
    case c :: Nil => c.toString
    case _ => conflicts.mkString("\n - ", "\n - ", "")
  }
}
