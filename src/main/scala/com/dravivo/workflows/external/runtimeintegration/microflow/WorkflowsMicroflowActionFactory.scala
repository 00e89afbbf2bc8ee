/*
 * Registers an OSGi component that turns workflow-related model microflow actions into executable
 * actions. The host asks supported for the model classes it handles and calls create with a model
 * action. create dispatches on the action's runtime type to one private builder, which copies the
 * model's fields into a new action along with the injected WorkflowComponent. The single
 * workflow-operation model action is split further by its operation type, and abort operations
 * also compile their reason's template arguments into expressions.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.external.runtimeintegration.microflow.actions._
import com.dravivo.workflows.model.microflows._
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.jdk.CollectionConverters._

/**
 * Published under both the generic factory interface and this class itself, so it can be looked up
 * either way; the OSGi container injects the WorkflowComponent reference before activation.
 */
@Component(service = Array(classOf[MicroflowActionFactory], classOf[WorkflowsMicroflowActionFactory]))
class WorkflowsMicroflowActionFactory @Activate()(
    @Reference
    workflowComponent: WorkflowComponent
) extends MicroflowActionFactory {

  /**
   * Must stay in step with the cases in create: a class listed here but not matched there reaches
   * the IllegalArgumentException branch.
   */
  override def supported: Set[Class[_ <: ModelMicroflowAction]] = Set(
    classOf[ModelApplyJumpToOptionAction],
    classOf[ModelGenerateJumpToOptionsAction],
    classOf[ModelGetWorkflowDataAction],
    classOf[ModelLockWorkflowAction],
    classOf[ModelNotifyWorkflowAction],
    classOf[ModelOpenUserTaskAction],
    classOf[ModelOpenWorkflowAction],
    classOf[ModelSetTaskOutcomeAction],
    classOf[ModelUnlockWorkflowAction],
    classOf[ModelWorkflowCallAction],
    classOf[ModelWorkflowOperationAction]
  )

  /**
   * Dispatch goes by the model action's runtime type, and the first matching case wins.
   */
  override def create(modelAction: ModelMicroflowAction): MicroflowAction = modelAction match {
    case action: ModelApplyJumpToOptionAction     => createApplyJumpToOptionsAction(action)
    case action: ModelGenerateJumpToOptionsAction => createGenerateJumpToOptionsAction(action)
    case action: ModelGetWorkflowDataAction       => createGetWorkflowDataAction(action)
    case action: ModelLockWorkflowAction          => createLockWorkflowAction(action)
    case action: ModelNotifyWorkflowAction        => createNotifyWorkflowAction(action)
    case action: ModelOpenUserTaskAction          => createOpenUserTaskAction(action)
    case action: ModelOpenWorkflowAction          => createOpenWorkflowAction(action)
    case action: ModelSetTaskOutcomeAction        => createSetUserTaskOutcomeAction(action)
    case action: ModelUnlockWorkflowAction        => createUnlockWorkflowAction(action)
    case action: ModelWorkflowCallAction          => createWorkflowCallAction(action)
    case action: ModelWorkflowOperationAction     => createWorkflowOperationAction(action)
    // Reached for any model action whose class is none of the matched types, and names that class
    // in the message.
    case _ => throw new IllegalArgumentException(s"Unsupported action: ${modelAction.getClass}")
  }

  private def createApplyJumpToOptionsAction(action: ModelApplyJumpToOptionAction): WorkflowApplyJumpToOptionsAction =
    new WorkflowApplyJumpToOptionsAction(
      workflowComponent,
      action.workflowJumpToDetailsVariable,
      action.outputVariableName
    )

  private def createGenerateJumpToOptionsAction(
      action: ModelGenerateJumpToOptionsAction
  ): WorkflowGenerateJumpToOptionsAction =
    new WorkflowGenerateJumpToOptionsAction(
      workflowComponent,
      action.workflowVariable,
      action.outputVariableName
    )

  private def createGetWorkflowDataAction(action: ModelGetWorkflowDataAction): MicroflowAction =
    new GetWorkflowDataAction(
      workflowComponent,
      action.workflowVariable,
      action.workflow,
      action.outputVariableName
    )

  /**
   * Lock and unlock both take a workflow selection; lock adds pauseAllWorkflows and unlock adds
   * resumeAllPausedWorkflows.
   */
  private def createLockWorkflowAction(action: ModelLockWorkflowAction): LockWorkflowAction =
    new LockWorkflowAction(
      workflowComponent,
      action.workflowSelection,
      action.pauseAllWorkflows
    )

  private def createNotifyWorkflowAction(action: ModelNotifyWorkflowAction): NotifyWorkflowAction =
    new NotifyWorkflowAction(
      workflowComponent,
      action.workflowVariable,
      action.activity,
      Option(action.outputVariableName)
    )

  private def createOpenUserTaskAction(userTaskAction: ModelOpenUserTaskAction): OpenUserTaskAction =
    new OpenUserTaskAction(
      workflowComponent,
      userTaskAction.userTaskVariable,
      userTaskAction.assignOnOpen,
      userTaskAction.openWhenAssigned
    )

  private def createOpenWorkflowAction(openWorkflowAction: ModelOpenWorkflowAction): MicroflowAction =
    new OpenWorkflowAction(
      workflowComponent,
      openWorkflowAction.workflowVariable
    )

  private def createSetUserTaskOutcomeAction(setTaskOutcomeAction: ModelSetTaskOutcomeAction): MicroflowAction =
    new SetWorkflowTaskOutcomeAction(
      workflowComponent,
      setTaskOutcomeAction.workflowTaskVariable,
      setTaskOutcomeAction.outcomeValue
    )

  private def createUnlockWorkflowAction(action: ModelUnlockWorkflowAction): UnlockWorkflowAction =
    new UnlockWorkflowAction(
      workflowComponent,
      action.workflowSelection,
      action.resumeAllPausedWorkflows
    )

  private def createWorkflowCallAction(workflowCallAction: ModelWorkflowCallAction): MicroflowAction = {
    new WorkflowCallAction(
      workflowComponent,
      workflowCallAction.workflow,
      workflowCallAction.workflowContextVariable,
      if (workflowCallAction.useReturnVariable) Some(workflowCallAction.outputVariableName) else None
    )
  }

  private def createWorkflowOperationAction(modelWorkflowOperationAction: ModelWorkflowOperationAction): MicroflowAction = {
    // Picks the action class from the operation's runtime type; with no default case, an operation
    // of any other type throws scala.MatchError.
    modelWorkflowOperationAction.operation match {
      case operation: ModelAbortOperation =>
        // Only the reason's text is kept as the message key; its template arguments are handled
        // separately below.
        val messageKey = operation.reason.text
        // Turn the reason's template arguments into expressions evaluated at runtime
        val expressions =
          // The arguments are converted to a Java collection for MicroflowUtil, and its Java
          // result is converted back into a Scala List.
          MicroflowUtil
            .createMicroflowExpressionsFromTemplate(workflowComponent.component, operation.reason.arguments.asJava)
            .asScala
            .toList
        new WorkflowAbortOperationAction(workflowComponent, operation.workflowVariable, messageKey, expressions)
      case operation: ModelRestartOperation =>
        // Restart, continue, pause, unpause and retry need only the workflow variable, unlike
        // abort.
        new WorkflowRestartOperationAction(workflowComponent, operation.workflowVariable)
      case operation: ModelContinueOperation =>
        new WorkflowContinueOperationAction(workflowComponent, operation.workflowVariable)
      case operation: ModelPauseOperation =>
        new WorkflowPauseOperationAction(workflowComponent, operation.workflowVariable)
      case operation: ModelUnpauseOperation =>
        new WorkflowUnpauseOperationAction(workflowComponent, operation.workflowVariable)
      case operation: ModelRetryOperation =>
        new WorkflowRetryOperationAction(workflowComponent, operation.workflowVariable)
    }
  }
}
