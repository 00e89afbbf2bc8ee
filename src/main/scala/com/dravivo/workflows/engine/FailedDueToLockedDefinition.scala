/*
 * Declares a data-free singleton WorkflowCreationFailure case, matched by identity or pattern.
 */
package com.dravivo.workflows.engine

case object FailedDueToLockedDefinition extends WorkflowCreationFailure
