/*
 * Registers two workflow settings, with defaults of 50 maximum activity executions and
 * sub-workflow abort enabled, and exposes them through WorkflowConfiguration; the component
 * annotation publishes the single instance under both service interfaces.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.configuration.Configuration
import com.dravivo.workflows.external.WorkflowConfiguration
import org.osgi.service.component.annotations.Component

@Component(service = Array(classOf[WorkflowConfiguration],
                           classOf[Configuration]))
class DravivoWorkflowConfiguration extends Configuration with WorkflowConfiguration {
  /**
   * Each register call links a key from the companion object to its type and default value.
   */
  private val MaxActivityExecutions = register(DravivoWorkflowConfiguration.MaxActivityExecutions,
           Configuration.IntType, 50)
  private val AbortSubWorkflowsOnActivityAbort = register(DravivoWorkflowConfiguration.AbortSubWorkflowsOnActivityAbort,
    Configuration.BooleanType, true)
  /**
   * Reads the setting's value on each call rather than caching it at construction.
   */
  override def maxActivityExecutions: Int = MaxActivityExecutions.value
  override def abortSubWorkflowsOnActivityAbort: Boolean = AbortSubWorkflowsOnActivityAbort.value
}

object DravivoWorkflowConfiguration {
  val MaxActivityExecutions = "com.dravivo.workflow.MaxActivityExecutions"
  val AbortSubWorkflowsOnActivityAbort = "com.dravivo.workflow.AbortSubWorkflowsOnActivityAbort"
}
