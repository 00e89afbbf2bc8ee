/*
 * Wraps a Workflow as another WorkflowStateProcessorResult case, told apart from Continue only by
 * type.
 */
package com.dravivo.workflows.engine

import com.dravivo.workflows.instance.Workflow
case class Skip( workflow: Workflow ) extends WorkflowStateProcessorResult
