package com.dravivo.workflows.external

/**
  * Represents the context in which the workflow runs.
  */
trait WorkflowContext {}
