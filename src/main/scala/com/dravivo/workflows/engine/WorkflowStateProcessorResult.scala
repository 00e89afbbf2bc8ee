/*
 * Common type of the Skip and Continue results, each exposing its workflow.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.instance.Workflow

trait WorkflowStateProcessorResult {
  def workflow: Workflow
}
