/*
 * Turns workflow-specific model microflow actions into runnable MicroflowAction objects that all
 * share one WorkflowComponent. createMicroflowAction matches on the model type and delegates to
 * one builder per kind. Each builder copies the model's settings into the constructor of the
 * matching runtime action. The companion's classes set lists the same four model types that the
 * match handles.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.external.runtimeintegration.microflow.actions.{OpenUserTaskAction, OpenWorkflowAction, SetWorkflowTaskOutcomeAction, WorkflowCallAction}
import com.dravivo.workflows.model.microflows._

class WorkflowsMicroflowsActionFactory(workflowComponent: WorkflowComponent) extends MicroflowActionFactory {

	override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
		// Only the four listed model types are matched; any other ModelMicroflowAction raises a
		// MatchError.
		modelMicroflowAction match {
			case action: ModelWorkflowCallAction => createWorkflowCallAction(action)
			case action: ModelOpenWorkflowAction => createOpenWorkflowAction(action)
			case action: ModelSetTaskOutcomeAction => createSetUserTaskOutcomeAction(action)
			case action: ModelOpenUserTaskAction => createOpenUserTaskAction(action)
		}

	private def createWorkflowCallAction(workflowCallAction: ModelWorkflowCallAction): WorkflowCallAction =
			// The output variable name is read only when getUseReturnVariable is true; otherwise
			// None is passed and any configured name is ignored.
			new WorkflowCallAction(workflowComponent,
				workflowCallAction.getWorkflow,
				workflowCallAction.getWorkflowContextVariable,
				if (workflowCallAction.getUseReturnVariable) Some(workflowCallAction.getOutputVariableName) else None
			)

	private def createOpenWorkflowAction(openWorkflowAction: ModelOpenWorkflowAction): OpenWorkflowAction =
		new OpenWorkflowAction(workflowComponent, openWorkflowAction.getWorkflowVariable)

	def createSetUserTaskOutcomeAction(setTaskOutcomeAction: ModelSetTaskOutcomeAction): MicroflowAction =
		new SetWorkflowTaskOutcomeAction(workflowComponent, setTaskOutcomeAction.getWorkflowTaskVariable, setTaskOutcomeAction.getOutcome)

	def createOpenUserTaskAction(userTaskAction: ModelOpenUserTaskAction): OpenUserTaskAction = {
		new OpenUserTaskAction(workflowComponent, userTaskAction.getUserTaskVariable)
	}

}

object WorkflowsMicroflowsActionFactory {

	/**
	 * This set must stay in step with the cases in createMicroflowAction, because a type added
	 * here without a matching case would fail at match time.
	 */
	val classes: Set[Class[_ <: ModelMicroflowAction]] =
		Set(
			classOf[ModelWorkflowCallAction],
			classOf[ModelOpenWorkflowAction],
			classOf[ModelSetTaskOutcomeAction],
			classOf[ModelOpenUserTaskAction]
		)

}
