/*
 * Declares the microflow actions that act on workflows, user tasks and workflow definitions as
 * immutable case classes that carry variable names, qualified names and flags but no behaviour.
 * The workflow operations form a sealed hierarchy wrapped by ModelWorkflowOperationAction, so a
 * match on ModelWorkflowOperation is checked for exhaustiveness. Each operation names the
 * microflow variable that holds its workflow. The lock and unlock actions pick their definition
 * through ModelWorkflowDefinitionSelection, either by name or by variable.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.model.microflows.{ModelMicroflowAction, ModelStringTemplate}
import com.dravivo.workflows.model.workflows.ModelWorkflowDefinitionSelection

case class ModelApplyJumpToOptionAction(workflowJumpToDetailsVariable: String, outputVariableName: String) extends ModelMicroflowAction

case class ModelGenerateJumpToOptionsAction(workflowVariable: String, outputVariableName: String) extends ModelMicroflowAction

case class ModelGetWorkflowDataAction(workflowVariable: String, workflow: String, outputVariableName: String) extends ModelMicroflowAction

/**
 * When pauseAllWorkflows is set, the tests show the running instances of the locked definition
 * become Paused once the queues run, and the lock reason is stored on them.
 */
case class ModelLockWorkflowAction(workflowSelection: ModelWorkflowDefinitionSelection, pauseAllWorkflows: Boolean) extends ModelMicroflowAction

/**
 * activity is the full notification name (Module.Workflow.Activity); outputVariableName is null
 * when the result is not kept.
 */
case class ModelNotifyWorkflowAction(workflowVariable: String, activity: String, outputVariableName: String) extends ModelMicroflowAction

case class ModelOpenUserTaskAction(userTaskVariable: String, assignOnOpen: Boolean, openWhenAssigned: Boolean) extends ModelMicroflowAction

case class ModelOpenWorkflowAction(workflowVariable: String) extends ModelMicroflowAction

case class ModelSetTaskOutcomeAction(workflowTaskVariable: String, outcomeValue: String) extends ModelMicroflowAction

/**
 * In the tests, an unlock with resumeAllPausedWorkflows false leaves the instances paused by the
 * lock still Paused.
 */
case class ModelUnlockWorkflowAction(workflowSelection: ModelWorkflowDefinitionSelection, resumeAllPausedWorkflows: Boolean) extends ModelMicroflowAction

/**
 * outputVariableName is read only when useReturnVariable is set.
 */
case class ModelWorkflowCallAction(workflow: String,
                                   workflowContextVariable: String,
                                   useReturnVariable: Boolean,
                                   outputVariableName: String) extends ModelMicroflowAction

case class ModelWorkflowOperationAction(operation: ModelWorkflowOperation) extends ModelMicroflowAction

/**
 * Every operation exposes workflowVariable, so the target workflow's variable can be read without
 * matching on the kind of operation.
 */
sealed trait ModelWorkflowOperation {
  def workflowVariable: String
}

/**
 * The reason's text is a message key, and its arguments fill the message.
 */
case class ModelAbortOperation(workflowVariable: String, reason: ModelStringTemplate) extends ModelWorkflowOperation

case class ModelRestartOperation(workflowVariable: String) extends ModelWorkflowOperation

case class ModelContinueOperation(workflowVariable: String) extends ModelWorkflowOperation

case class ModelPauseOperation(workflowVariable: String) extends ModelWorkflowOperation

case class ModelUnpauseOperation(workflowVariable: String) extends ModelWorkflowOperation

case class ModelRetryOperation(workflowVariable: String) extends ModelWorkflowOperation
