/*
 * Microflow action that works out a workflow definition name and passes it to the workflow
 * component's unlockWorkflowDefinition, along with the resumeAllPausedWorkflows flag. The name is
 * either given directly or read from the Name attribute of an object held in a scope variable. The
 * action has no output value and returns Result.empty once the call returns.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.domainmodel.WorkflowDefinitionEntity
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.model.workflows.{ModelWorkflowDefinitionNameSelection, ModelWorkflowDefinitionObjectSelection, ModelWorkflowDefinitionSelection}

class UnlockWorkflowAction(workflowComponent: WorkflowComponent,
                           workflowSelection: ModelWorkflowDefinitionSelection,
                           resumeAllPausedWorkflows: Boolean
                          ) extends MicroflowAction {
  override def name = "UnlockWorkflow"

  override def execute(microflow: Microflow): ReturnValue = {
    // The selection type decides the source: a name selection carries the name as a literal, and
    // an object selection names a scope variable whose object supplies it.
    val workflowName = workflowSelection match {
      case ModelWorkflowDefinitionNameSelection(name) =>
        name

      // The Name attribute is read through the microflow context. If the variable is missing or
      // DravivoValue.toObject yields nothing, a DravivoRuntimeException is thrown before any
      // unlock call.
      case ModelWorkflowDefinitionObjectSelection(variableName) =>
        microflow.getScope.getVariable(variableName)
          .flatMap(DravivoValue.toObject)
          .map(_.getValue[String](microflow.getContext, WorkflowDefinitionEntity.Attributes.Name))
          .getOrElse(throw new DravivoRuntimeException("Can't find the workflow to unlock!"))
    }

    workflowComponent.workflowActions.unlockWorkflowDefinition(microflow.getContext, workflowName, resumeAllPausedWorkflows)
    Result.empty
  }
}
