/*
 * Wraps a Workflow as one WorkflowStateProcessorResult case, for pattern matching by callers.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.instance.Workflow
case class Continue( workflow: Workflow ) extends WorkflowStateProcessorResult
