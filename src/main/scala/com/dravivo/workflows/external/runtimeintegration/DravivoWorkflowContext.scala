/*
 * Wraps a runtime IContext as an ExecutionContext and unwraps it again, so
 * runtimeContext(fromRuntimeContext(c)) returns c.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.ExecutionContext

object DravivoWorkflowContext {
  def runtimeContext(executionContext: ExecutionContext): IContext = executionContext match {
    case DravivoExecutionContext(context) => context
    // Any ExecutionContext not made by fromRuntimeContext is rejected.
    case _ => throw new IllegalArgumentException(s"Unsupported executioncontext: '$executionContext'.'")
  }

  def fromRuntimeContext(context: IContext): ExecutionContext = DravivoExecutionContext(context)

  /**
   * Being private, only fromRuntimeContext can create it.
   */
  private case class DravivoExecutionContext(context: IContext) extends ExecutionContext
}
