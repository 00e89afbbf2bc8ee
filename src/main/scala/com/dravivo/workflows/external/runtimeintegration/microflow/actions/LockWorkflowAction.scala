/*
 * Locks a workflow definition named either directly in the model or by the Name attribute of an
 * object held in a microflow variable. pauseAllWorkflows is passed through to the lock call
 * unchanged. The action yields no output value.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.domainmodel.WorkflowDefinitionEntity.Attributes.Name
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.model.workflows._

class LockWorkflowAction(workflowComponent: WorkflowComponent, workflowSelection: ModelWorkflowDefinitionSelection, pauseAllWorkflows: Boolean) extends MicroflowAction {

  override def name = "LockWorkflow"

  override def execute(microflow: Microflow): ReturnValue = {
    val workflowName = workflowSelection match {
      case ModelWorkflowDefinitionNameSelection(name) => name
      // An unset variable or one not holding an object throws here, so the lock call never runs
      // without a name.
      case ModelWorkflowDefinitionObjectSelection(variable) => microflow.getScope.getVariable(variable)
        .flatMap(DravivoValue.toObject).map(_.getValue[String](microflow.getContext, Name)).getOrElse(
          throw new DravivoRuntimeException("Can't find the workflow to lock!"))
    }
    workflowComponent.workflowActions.lockWorkflowDefinition(microflow.getContext, workflowName, pauseAllWorkflows)
    // Returns an empty result, since the action declares no output variable.
    Result.empty
  }

}
