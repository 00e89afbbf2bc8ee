/*
 * Microflow action that aborts the workflow object held in a scope variable and records a reason
 * built from a translatable message. The message parameters are expressions evaluated against the
 * current scope variables. Their values fill the message keyed by i18nMessageKey, and the
 * formatted text goes with the workflow object to the component's abortWorkflow.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import scala.jdk.CollectionConverters._
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent

class WorkflowAbortOperationAction(workflowComponent: WorkflowComponent, workflowVariable: String, i18nMessageKey: String, messageParams: List[MxExpressionImpl])
  extends MicroflowAction {

  override def name = "AbortWorkflow"

  /**
   * Declares as inputs the workflow variable plus every variable that the message parameter
   * expressions reference.
   */
  override def inputVariableNames = Set(workflowVariable) ++ actions.MicroflowAction.referencedVariables(messageParams: _*)

  override def execute(microflow: Microflow): Result =  {
    val context = microflow.getContext
    val scopeVariables = microflow.getScope.getVariables

    // Parameters are evaluated before the workflow variable is checked, so a failing expression
    // surfaces even when the workflow variable is empty.
    val paramValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(context, scopeVariables, messageParams.asJava)
    val abortReason = MicroflowUtil.formatMessage(i18nMessageKey, paramValues)

    microflow.getScope.getVariable(workflowVariable)
      .flatMap(DravivoValue.toObject) match {
      case Some(workflow) => {
        workflowComponent.workflowActions.abortWorkflow(context, workflow, abortReason)
        Result.empty
      }
      // A missing variable and a value that DravivoValue.toObject cannot turn into an object both
      // end here, and abortWorkflow is not called.
      case None => throw new DravivoRuntimeException("The workflow can't be aborted as the workflow variable is empty.")
    }
  }
}
