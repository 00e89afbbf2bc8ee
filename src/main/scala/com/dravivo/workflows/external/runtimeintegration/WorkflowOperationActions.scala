/*
 * Exposes workflow operations to the runtime: aborting, restarting, retrying, continuing, pausing,
 * unpausing and notifying a workflow instance, plus locking and unlocking a workflow definition.
 * Instance actions go through updateWorkflowInstance, which loads the workflow with getWorkflow,
 * runs the engine call inside a transaction and turns its Result into an Either with toEither.
 * Most actions then map the Right into refreshInClient, while notifyWorkflow returns its Boolean
 * instead. Definition actions check the definition's locked flag first and then call the
 * definition service in a transaction. Implementers supply the module, the entity instance factory
 * and the refresh utility.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject, UserException }
import com.dravivo.workflows.external.{ EntityInstanceContainer, ExecutionContext, Transaction }
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.WorkflowDefinition
import com.dravivo.workflows.external.runtimeintegration.microflow.RefreshUtility
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.instance.{ Workflow, WorkflowState }
import com.dravivo.workflows.internal.{Result, WorkflowsModule}

/**
 * Each public workflow action throws DravivoRuntimeException carrying the error text when the
 * update returns Left, and refreshes the returned objects in the client only when it returns
 * Right.
 */
trait WorkflowOperationActions {
  import com.dravivo.workflows.internal.EitherOps._

  protected def workflowsModule: WorkflowsModule

  protected def dravivoEntityInstanceFactory: DravivoEntityInstanceFactory

  protected def refreshUtility: RefreshUtility

  def abortWorkflow(context: IContext, workflowObject: IDravivoObject, abortReason: String): Unit = {
    // Abort alone passes allowNonExistingDefinition = true, so a workflow whose definition cannot
    // be found can still be loaded and aborted. The other actions keep the default false. The
    // placeholder lambda fixes abortReason, which fits the three-argument abort call to the
    // two-argument update function.
    updateWorkflowInstance(context, workflowObject, allowNonExistingDefinition = true)(
      workflowsModule.workflowService.abortWorkflow(_, _, abortReason)
    ).map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to abort workflow with error: '$error'")
      )
  }

  def restartWorkflow(context: IContext, workflowObject: IDravivoObject): Unit = {
    updateWorkflowInstance(context, workflowObject)(workflowsModule.workflowService.restartWorkflow)
      .map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to restart workflow with error: '$error'")
      )
  }

  def retryWorkflow(context: IContext, workflowObject: IDravivoObject): Unit = {
    updateWorkflowInstance(context, workflowObject)(workflowsModule.workflowService.retryWorkflow)
      .map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to retry workflow with error: '$error'")
      )
  }

  def continueWorkflow(context: IContext, workflowObject: IDravivoObject): Unit = {
    updateWorkflowInstance(context, workflowObject)(workflowsModule.workflowService.continueWorkflow)
      .map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to continue workflow with error: '$error'")
      )
  }

  def pauseWorkflow(context: IContext, workflowObject: IDravivoObject): Unit = {
    updateWorkflowInstance(context, workflowObject)(workflowsModule.workflowService.pauseWorkflow(_, _))
      .map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to pause workflow with error: '$error'")
      )
  }

  def unpauseWorkflow(
    context: IContext,
    workflowObject: IDravivoObject,
    toState: WorkflowState = WorkflowState.InProgress
  ): Unit = {
    // toState selects the overload that threads a target state into the engine call. When the
    // caller omits it, the workflow is unpaused to InProgress.
    updateWorkflowInstance(context, workflowObject, toState)(workflowsModule.workflowService.unpauseWorkflow)
      .map(refreshInClient(context))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to unpause workflow with error: '$error'")
      )
  }

  /**
   * Releases the workflow's activities that wait for the notification named activityName (the
   * workflow's qualified name, a dot and the activity's name). True when an activity was released;
   * the session's user, unless it is a system session, is recorded as the one who notified.
   */
  def notifyWorkflow(context: IContext, workflowObject: IDravivoObject, activityName: String): Boolean = {
    // None for a system session, so no user is recorded. Otherwise the session's user id is
    // converted to an entity id.
    val userId = Option.unless(context.getSession.isSystemSession)(DravivoEntityId.fromDravivoIdentifier(context.getSession.getUserId))
    // Nothing is refreshed here. The Boolean from the engine is the Right value, so rightOrElse
    // returns it directly.
    updateWorkflowInstance(context, workflowObject)(workflowsModule.workflowService.notifyWorkflow(_, _, activityName, userId))
      .rightOrElse(
        error => throw new DravivoRuntimeException(s"Failed to notify workflow with error: '$error'")
      )
  }

  /**
   * Turns the returned entity instances back into Dravivo objects so that the client sees the new
   * state.
   */
  private def refreshInClient(context: IContext)(objects: List[EntityInstanceContainer]): Unit =
    // Curried so that refreshInClient(context) is a List => Unit function the actions can pass to
    // map. Each container is unwrapped to its entity instance and converted to a Dravivo object,
    // and all of them go to the utility as varargs.
    refreshUtility.refreshInClient(context, objects.map(_.entityInstance).map(dravivoEntityInstanceFactory.getDravivoObject): _*)

  private def updateWorkflowInstance[A](
    context: IContext,
    workflowObject: IDravivoObject,
    toState: WorkflowState
  )(updateFn: (Transaction, Workflow, WorkflowState) => Result[A]): Either[String, A] = {
    // This overload always loads with allowNonExistingDefinition = false. Only the two-argument
    // overload lets a caller relax it.
    val (executionContext, workflow) = getWorkflow(context, workflowObject, allowNonExistingDefinition = false)
    // Loading happens before the transaction opens. If loading gave a Left, flatMap passes it
    // through unchanged and updateFn is never called.
    workflowsModule.transactionManager.withTransaction(executionContext) { transaction =>
      workflow.flatMap(w => toEither(executionContext, updateFn(transaction, w, toState)))
    }
  }

  private def updateWorkflowInstance[A](
    context: IContext,
    workflowObject: IDravivoObject,
    allowNonExistingDefinition: Boolean = false
  )(updateFn: (Transaction, Workflow) => Result[A]): Either[String, A] = {
    // Same flow as the toState overload. The definition check here follows the caller's flag.
    val (executionContext, workflow) = getWorkflow(context, workflowObject, allowNonExistingDefinition)
    workflowsModule.transactionManager.withTransaction(executionContext) { transaction =>
      workflow.flatMap(w => toEither(executionContext, updateFn(transaction, w)))
    }
  }

  // An engine error becomes the Left text: a user error translated, a technical error as it is.
  private def toEither[A](executionContext: ExecutionContext, result: Result[A]): Either[String, A] = result match {
    case Result.OK(value) => Right(value)
    case error: Result.UserError => Left(error.translate(executionContext))
    case Result.Error(message) => Left(message)
  }

  // Loads the workflow through a sudo clone of the given context
  private def getWorkflow(
    context: IContext,
    workflowObject: IDravivoObject,
    allowNonExistingDefinition: Boolean
  ) = {
    // The sudo clone also builds the execution context, so the load and the later transaction both
    // run under it rather than under the caller's context.
    val sudoContext = context.createSudoClone()
    val workflowEntity = new WorkflowEntity(dravivoEntityInstanceFactory.fromDravivoObject(sudoContext, workflowObject))
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(sudoContext)
    // workflow is an Either[String, Workflow]. The tuple lets callers open a transaction with the
    // same execution context the workflow was loaded with.
    val workflow = workflowsModule.repositories.workflowRepository
      .toWorkflow(executionContext, workflowEntity, allowNonExistingDefinition)
    (executionContext, workflow)
  }

  def lockWorkflowDefinition(
    context: IContext,
    workflowName: String,
    pauseAllWorkflows: Boolean
  ): Unit = {
    // Unlike the instance actions, this uses the caller's own context, not a sudo clone.
    val definition: WorkflowDefinition = workflowsModule.repositories.workflowDefinitionRepository
      .getWorkflowDefinition(workflowName)
    val executionContext: ExecutionContext = DravivoWorkflowContext.fromRuntimeContext(context)

    // The locked check runs before any transaction. Locking an already locked definition raises a
    // translated UserException, and the service is never called.
    if (definition.locked) {
      throw new UserException(
        UserException.ExceptionCategory.Custom,
        workflowsModule.translatableTexts.cantLockWorkflowDefinitionAlreadyLocked.translate(executionContext)
      )
    }

    // Whatever the service returns is discarded; the method yields Unit.
    workflowsModule.transactionManager.withTransaction(executionContext) { transaction =>
      workflowsModule.workflowDefinitionService
        .lockWorkflowDefinition(transaction, definition, pauseAllWorkflows)
    }
  }

  def unlockWorkflowDefinition(
    context: IContext,
    workflowName: String,
    resumeAllPausedWorkflows: Boolean
  ): Unit = {
    val definition: WorkflowDefinition = workflowsModule.repositories.workflowDefinitionRepository
      .getWorkflowDefinition(workflowName)
    val executionContext: ExecutionContext = DravivoWorkflowContext.fromRuntimeContext(context)

    // This mirrors the lock check: unlocking a definition that is not locked is rejected with a
    // translated UserException before a transaction opens.
    if (!definition.locked) {
      throw new UserException(
        UserException.ExceptionCategory.Custom,
        workflowsModule.translatableTexts.cantUnlockWorkflowDefinitionNotLocked.translate(executionContext)
      )
    }

    // resumeAllPausedWorkflows is passed through unchanged. Whatever the service returns is
    // discarded.
    workflowsModule.transactionManager.withTransaction(executionContext) { transaction =>
      workflowsModule.workflowDefinitionService
        .unlockWorkflowDefinition(transaction, definition, resumeAllPausedWorkflows)
    }
  }

}
