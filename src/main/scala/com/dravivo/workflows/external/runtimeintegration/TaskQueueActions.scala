/*
 * Exposes workflow engine operations as named task-queue actions. register binds each of the eight
 * action names to a handler on one TaskQueueActions instance, wrapped so that the handler receives
 * a newly created system context instead of the caller's. Each handler pattern-matches the untyped
 * parameter array, converts Dravivo identifiers to entity ids, and delegates to one of three kinds
 * of target: the workflow controller, the workflow definition service, or an action object built
 * anew from the module's repositories, transaction manager and backend. Those action objects call
 * back into callMicroflow, which evaluates parameter expressions, runs the named microflow and
 * converts its return value into a DravivoValue. Parameter arrays of the wrong shape are logged
 * and then thrown as DravivoRuntimeException.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.value.{IdentifierListValue, IdentifierValue, ListValue, DravivoValue, ObjectValue, RefSetValue}
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.workflows.definition.activities.MicroflowCallSettings
import com.dravivo.workflows.external._
import com.dravivo.workflows.external.actions._
import com.dravivo.workflows.external.actions.WorkflowActions
import com.dravivo.workflows.internal.Result

import java.lang.{Boolean => JavaBoolean}
import java.util.UUID
import scala.jdk.CollectionConverters._

object TaskQueueActions {
  /**
   * Action names under which the handlers are registered; each one is passed to registerUserAction
   * in register below.
   */
  val ExecuteWorkflow                    = "DravivoWorkflows-ExecuteWorkflow"
  val PauseWorkflows                     = "DravivoWorkflows-PauseWorkflows"
  val ResumeWorkflows                    = "DravivoWorkflows-ResumeWorkflows"
  val ExecuteSystemTask                  = "DravivoWorkflows-ExecuteSystemTask"
  val ExecuteUserTargetDetermination     = "DravivoWorkflows-ExecuteUserTargetDetermination"
  val ExecuteUserTaskOnCreatedEvent      = "DravivoWorkflows-ExecuteUserTaskOnCreatedEvent"
  val ExecuteUserTaskOnStateChangedEvent = "DravivoWorkflows-ExecuteUserTaskOnStateChangedEvent"
  val ExecuteWorkflowOnStateChangedEvent = "DravivoWorkflows-ExecuteWorkflowOnStateChangedEvent"

  def register(actionRegistry: IActionRegistry, workflowComponent: WorkflowComponent): Unit = {
    // Discards the context supplied by the caller and passes a new system context from the core on
    // each invocation, so every handler runs in a system context whatever the caller's was; params
    // pass through unchanged.
    def withSystemContext(originalAction: (IContext, Array[AnyRef]) => Unit): (IContext, Array[AnyRef]) => Unit =
      (context, params) => originalAction(workflowComponent.core.createSystemContext(), params)

    // One instance serves all registered handlers; it keeps no per-call state, because its action
    // helpers are rebuilt on each access.
    val taskQueueActions = new TaskQueueActions(workflowComponent)

    actionRegistry.registerUserAction(ExecuteWorkflow, withSystemContext(taskQueueActions.triggerWorkflowAction))
    actionRegistry.registerUserAction(PauseWorkflows, withSystemContext(taskQueueActions.pauseWorkflowsAction))
    actionRegistry.registerUserAction(ResumeWorkflows, withSystemContext(taskQueueActions.resumeWorkflowsAction))
    actionRegistry.registerUserAction(ExecuteSystemTask, withSystemContext(taskQueueActions.handleCallMicroflowAction))
    actionRegistry.registerUserAction(
      ExecuteUserTargetDetermination,
      withSystemContext(taskQueueActions.handleUserTargetDeterminationAction))
    actionRegistry.registerUserAction(
      ExecuteUserTaskOnCreatedEvent,
      withSystemContext(taskQueueActions.handleUserTaskOnCreatedEventAction))
    actionRegistry.registerUserAction(
      ExecuteUserTaskOnStateChangedEvent,
      withSystemContext(taskQueueActions.handleUserTaskOnStateChangedEventAction))
    actionRegistry.registerUserAction(
      ExecuteWorkflowOnStateChangedEvent,
      withSystemContext(taskQueueActions.handleWorkflowOnStateChangedEventAction))
  }
}

class TaskQueueActions(workflowComponent: WorkflowComponent) {
  @inline
  private def workflowsModule = workflowComponent.workflowsModule

  /**
   * A def, so each access builds a new CallMicroflowTaskAction; its microflow caller wraps
   * whatever callMicroflow returns in a DravivoEvaluatedCondition.
   */
  private def callMicroflowTaskAction = new CallMicroflowTaskAction(
    logger = workflowsModule.logger,
    workflowRepository = workflowsModule.repositories.workflowRepository,
    transactionManager = workflowsModule.transactionManager,
    backend = workflowsModule.backend,
    workflowStateProcessor = workflowsModule.workflowStateProcessor,
    microflowCaller = (context: ExecutionContext, variableMap: VariableMap, callSettings: MicroflowCallSettings) =>
      new DravivoEvaluatedCondition(callMicroflow(context, variableMap, callSettings))
  )

  /**
   * Also rebuilt on each access. The anonymous MicroflowCaller adapts callMicroflow to the two
   * shapes UserTaskActions needs: a list of entity ids, or a call whose result is discarded.
   */
  private def userTaskActions = new UserTaskActions(
    logger = workflowsModule.logger,
    workflowRepository = workflowsModule.repositories.workflowRepository,
    userTaskRepository = workflowsModule.repositories.userTaskRepository,
    transactionManager = workflowsModule.transactionManager,
    backend = workflowsModule.backend,
    workflowStateProcessor = workflowsModule.workflowStateProcessor,
    defaultUserTaskOnStateChangeHandler = workflowsModule.defaultUserTaskOnStateChangeHandler,
    microflowCaller = new MicroflowCaller {
      override def executeMicroflowForUserIds(
          context: ExecutionContext,
          variableMap: VariableMap,
          callSettings: MicroflowCallSettings): List[EntityId] = {
        // Normalises the microflow's return into entity ids. A single object or identifier yields
        // a one-element list, a ListValue yields the id of each object in order, and a RefSetValue
        // yields each identifier; a list of three objects gives three ids. Any other value, such
        // as a string or number, is rejected with an exception.
        callMicroflow(context, variableMap, callSettings) match {
          case ObjectValue(v: IDravivoObject) => List(DravivoEntityId.fromDravivoIdentifier(v.getId))
          case IdentifierValue(v)            => List(DravivoEntityId.fromDravivoIdentifier(v))

          case ListValue(v)   => v.asScala.map(obj => DravivoEntityId.fromDravivoIdentifier(obj.getId)).toList
          case RefSetValue(v) => v.asScala.map(DravivoEntityId.fromDravivoIdentifier).toList

          case other =>
            throw new DravivoRuntimeException(
              s"Unexpected return type for microflow '${callSettings.microflowName}': $other")
        }
      }

      override def executeMicroflow(
          context: ExecutionContext,
          variableMap: VariableMap,
          callSettings: MicroflowCallSettings): Unit = callMicroflow(context, variableMap, callSettings)
    }
  )

  /**
   * Rebuilt on each access; here callMicroflow itself is the microflow caller, so WorkflowActions
   * receives its DravivoValue result without wrapping.
   */
  private def workflowActions =
    new WorkflowActions(
      logger = workflowsModule.logger,
      backend = workflowsModule.backend,
      transactionManager = workflowsModule.transactionManager,
      workflowRepository = workflowsModule.repositories.workflowRepository,
      microflowCaller = callMicroflow,
      defaultWorkflowOnStateChangeHandler = workflowsModule.defaultWorkflowOnStateChangeHandler
    )

  /**
   * Logs the message at error level and returns the exception rather than throwing it, so call
   * sites write throw exception(msg) and the message is logged once before it propagates.
   */
  private def exception(message: String): DravivoRuntimeException = {
    workflowsModule.logger.error(message)
    new DravivoRuntimeException(message)
  }

  /**
   * Expects exactly two parameters, the workflow identifier and a Boolean flag; an array of any
   * other length or element types falls to the failure branch.
   */
  def triggerWorkflowAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    parameters match {
      case Array(workflowId: IDravivoIdentifier, logError: JavaBoolean) =>
        try {
          workflowsModule.controller
            .run(
              DravivoWorkflowContext.fromRuntimeContext(context),
              DravivoEntityId.fromDravivoIdentifier(workflowId)
            ) match {
            // A Left from the controller is reported, not thrown: it is logged at error level only
            // when the flag is true, otherwise at trace, and the action completes normally.
            case Left(error) if logError => workflowsModule.logger.error("Unable to run workflow: " + error)
            case Left(error)             => workflowsModule.logger.trace("Unable to run workflow: " + error)
            case Right(_)                => ()
          }
        } catch {
          // Unexpected exceptions are logged with the workflow's numeric id and then rethrown
          // unchanged, so the caller of the action still sees the failure.
          case throwable: Throwable =>
            workflowsModule.logger.error(
              s"Error while executing workflow '${workflowId.toLong()}': '${throwable.getMessage}'.",
              throwable)
            throw throwable
        }

      case _ =>
        val msg =
          "Error while executing workflow: parameters don't match, expected workflow id, but got " + parameters
            .mkString(", ") + "."
        throw exception(msg)
    }
  }

  /**
   * Pause and resume share applyAction and differ only in the definition-service operation passed
   * in.
   */
  def pauseWorkflowsAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val service = workflowsModule.workflowDefinitionService
    applyAction(context, parameters)(service.pauseWorkflows)
  }

  def resumeWorkflowsAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val service = workflowsModule.workflowDefinitionService
    applyAction(context, parameters)(service.resumeWorkflows)
  }

  /**
   * Accepts either a single identifier or an IdentifierList. A list is sorted by identifier
   * ordering before conversion, so ids 7, 3, 5 reach the operation as 3, 5, 7. All ids are handled
   * by one call of op inside a single DelayedTransaction from the transaction manager.
   */
  private def applyAction(context: IContext, parameters: Array[AnyRef])
                         (op: (Transaction, Seq[EntityId]) => Seq[Result[List[EntityInstanceContainer]]]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)
    val transactionManager = workflowsModule.transactionManager

    val workflowIds = parameters match {
      case Array(workflowId: IDravivoIdentifier)      => Seq(DravivoEntityId.fromDravivoIdentifier(workflowId))
      case Array(workflowIds: IdentifierListValue.IdentifierList) =>
        workflowIds.values.sorted(DravivoIdentifier.Implicits.ordering).map(DravivoEntityId.fromDravivoIdentifier)
      case _ =>
        val msg = "parameters don't match, expected workflow id, but got " + parameters.mkString(", ") + "."
        throw exception(s"Error occurred while pausing or resuming workflow instance: $msg")
    }

    // Per-workflow results are combined with Result sequencing, so at most the first error is
    // logged. Errors are only logged and never thrown, so the action itself does not fail.
    Result.sequence(transactionManager
      .withTransaction(workflowContext, new DelayedTransaction(_)) { transaction => op(transaction, workflowIds) }) match {
      case Result.Error(msg) => workflowsModule.logger.error(s"Error occurred while pausing or resuming workflow instances: $msg")
      case _ =>
    }
  }

  /**
   * Takes one task identifier, converts it and hands it to a freshly built UserTaskActions to
   * determine the task's target users.
   */
  def handleUserTargetDeterminationAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        userTaskActions.determineTargetUsers(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))

      case _ =>
        val msg =
          "parameters don't match, expected task id, but got " + parameters
            .mkString(", ") + "."
        throw exception(s"Error while executing task user targeting determination: $msg")
    }
  }

  def handleCallMicroflowAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    parameters match {
      // The activity id arrives as a string and is parsed with UUID.fromString, which throws
      // IllegalArgumentException for a malformed value; that exception is not caught here and is
      // not logged through exception().
      case Array(workflowId: IDravivoIdentifier, activityUuid: String) =>
        callMicroflowTaskAction.handleCallMicroflowAction(
          workflowContext,
          DravivoEntityId.fromDravivoIdentifier(workflowId),
          UUID.fromString(activityUuid)
        )

      case _ =>
        val msg =
          "parameters don't match, expected workflow id and activity id, but got " + parameters.mkString(", ") + "."
        throw exception(s"Error while executing system task: $msg")
    }
  }

  /**
   * Takes one task identifier and runs the user task's on-created handling through a new
   * UserTaskActions.
   */
  def handleUserTaskOnCreatedEventAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        userTaskActions.handleOnCreatedEvent(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))

      case _ =>
        val msg =
          "parameters don't match, expected task id, but got " + parameters
            .mkString(", ") + "."
        throw exception(s"Error while executing on-created event for user task: $msg")
    }
  }

  /**
   * Same dispatch as the on-created handler but calls handleOnStateChangedEvent; only the failure
   * message differs.
   */
  def handleUserTaskOnStateChangedEventAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    parameters match {
      case Array(taskId: IDravivoIdentifier) =>
        userTaskActions.handleOnStateChangedEvent(workflowContext, DravivoEntityId.fromDravivoIdentifier(taskId))

      case _ =>
        val msg =
          "parameters don't match, expected task id, but got " + parameters
            .mkString(", ") + "."
        throw exception(s"Error while executing on-state-changed event for user task: $msg")
    }
  }

  /**
   * Workflow-level counterpart of the user task state-change handler, served by WorkflowActions
   * instead of UserTaskActions.
   */
  def handleWorkflowOnStateChangedEventAction(context: IContext, parameters: Array[AnyRef]): Unit = {
    val workflowContext = DravivoWorkflowContext.fromRuntimeContext(context)

    parameters match {
      case Array(workflowId: IDravivoIdentifier) =>
        workflowActions.handleOnStateChangedEvent(workflowContext, DravivoEntityId.fromDravivoIdentifier(workflowId))

      case _ =>
        val msg =
          "parameters don't match, expected workflow id, but got " + parameters
            .mkString(", ") + "."
        throw exception(s"Error while executing on-state-changed event for workflow: $msg")
    }
  }

  /**
   * Microflow bridge used by all three action helpers. It runs the microflow with
   * inTransaction(false), passing parameters keyed by their short name, and returns the result as
   * a DravivoValue.
   */
  private def callMicroflow(
      context: ExecutionContext,
      variableMap: VariableMap,
      callSettings: MicroflowCallSettings): DravivoValue = {
    val microflowName = callSettings.microflowName
    val parameters = callSettings.parameters

    // Each expression must be a DravivoExpression, or the cast throws ClassCastException; it is
    // evaluated raw against the variable map and unwrapped with get, which throws when no value
    // results. The key is the part of the name after the last dot, so Sales.Process.Order becomes
    // Order, and enum values are replaced by their identifier. If two parameters share a short
    // name, toMap keeps only the later one.
    val evaluatedParameters: Map[String, Any] = parameters.map { parameter =>
      val expressionValue = parameter.expression
        .asInstanceOf[DravivoExpression]
        .evaluateRaw(context, variableMap)
        .get
      StringUtils.substringAfterLast(parameter.name, ".") -> (expressionValue match {
        case e: IMetaEnumValue => e.getIdentifier
        case x                 => x
      })
    }.toMap

    // Debug logging only: identifiers are printed as longs and objects as their type plus id, for
    // example Order (id: 42), while other values print as they are.
    if (evaluatedParameters.isEmpty) {
      workflowComponent.workflowsModule.logger.debug(s"Starting microflow '$microflowName' with no parameters.")
    } else {
      workflowComponent.workflowsModule.logger.debug(
        s"Starting microflow '$microflowName' with values for parameters ${evaluatedParameters.view
          .mapValues {
            case identifier: IDravivoIdentifier => identifier.toLong
            case dravivoObject: IDravivoObject =>
              s"${dravivoObject.getType} (id: ${dravivoObject.getId.toLong})"
            case other => other
          }
          .map { case (key, value) => s"$key: $value" }
          .mkString(", ")}).")
    }

    // The core's microflow call needs the runtime context, so it is recovered here from the
    // execution context.
    val dravivoContext = DravivoWorkflowContext.runtimeContext(context)

    // Result mapping: null or Void becomes an empty value. A string is looked up among the
    // enumeration values of the microflow's declared return type when that type has an
    // enumeration, and is otherwise kept as a plain string. Anything else is wrapped directly.
    workflowComponent.core.microflowCall(microflowName).inTransaction(false).withParams(evaluatedParameters.asJava).execute(dravivoContext) match {
      case null | _: Void => DravivoValue.empty
      case string: String =>
        DravivoValue(
          Option(workflowComponent.core.getReturnType(callSettings.microflowName).getEnumeration).map(_.getEnumValues.get(string))
            .getOrElse(string)
        )
      case other => DravivoValue(other)
    }
  }
}
