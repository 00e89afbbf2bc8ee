/*
 * Holds one branch of a parallel split as a described subflow that starts at next.
 */
package com.dravivo.workflows.definition.activities

import java.util.UUID
import com.dravivo.workflows.definition._

/**
 * Each branch function in ParallelSplitActivityDefinition returns one of these, and that split
 * uses its next as an outgoing target.
 */
case class ParallelBranchDefinition(override val id: UUID, override val describe: String, override val next: WorkflowActivityDefinition) extends SubFlow
