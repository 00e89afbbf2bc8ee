/*
 * Marker type for the reasons workflow creation can be refused as a Left result.
 */
package com.dravivo.workflows.engine

trait WorkflowCreationFailure
