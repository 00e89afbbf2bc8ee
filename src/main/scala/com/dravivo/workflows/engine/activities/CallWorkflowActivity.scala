/*
 * Runs a step that calls another workflow as a child of the current one. If the activity already
 * holds a sub workflow id, the child's state decides the result: completed continues, failed or
 * aborted errors, and any other state suspends. Otherwise the step evaluates the parameter
 * expression to a context object, finds the named definition and checks the object's type. It then
 * creates, persists and starts a child linked to the parent, and stores the child's id on the
 * activity. In async mode the parent moves on at once; otherwise it suspends until a later run
 * sees the child finish.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.CallWorkflowActivityDefinition
import com.dravivo.workflows.definition.{WorkflowDefinition, WorkflowDefinitionRepository}
import com.dravivo.workflows.engine.activities.WorkflowActivityExecutionResult._
import com.dravivo.workflows.engine.{FailedDueToLockedDefinition, WorkflowFactory}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.WorkflowState._
import com.dravivo.workflows.instance._
import com.dravivo.workflows.internal.EitherOps._

case class CallWorkflowActivity(logger: Logger, backend: Backend, translatableTexts: TranslatableTexts,
                                workflowFactory: WorkflowFactory, workflowStorageRepository: WorkflowStorageRepository,
                                workflowDefinitionRepository: WorkflowDefinitionRepository, workflowRepository: WorkflowRepository,
                                callWorkflowDefinition: CallWorkflowActivityDefinition)
  extends WorkflowActivityExecutor {

  override def execute(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): WorkflowActivityExecutionResult = {
    // Follow an already started sub workflow, otherwise start a new one
    val subWorkflowState = activity.subWorkflowId
      .flatMap(id => workflowRepository.getWorkflow(transaction.transactionContext, id).toOption)
      .map(_.state)
    subWorkflowState
      .map {
        case Completed => Continue(callWorkflowDefinition.next)
        case Failed(reason, _) => Error(reason)
        case Aborted(reason, _) => Error(reason)
        // These states mean the child is still pending, so the parent suspends and its result is
        // decided on a later run.
        case InProgress | _: Paused | _: Incompatible => Suspend
      }
      .getOrElse {
        triggerNewSubWorkflow(transaction, workflow, activity) match {
          case Left(message) => Error(message)
          // The updated activity carrying the child id is saved, and the parent proceeds to next
          // without waiting for the child.
          case Right(a) if callWorkflowDefinition.executeAsync => UpdateAndContinue(a, callWorkflowDefinition.next)
          case Right(a) => UpdateAndSuspend(a)
        }
      }
  }

  private def triggerNewSubWorkflow(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): Either[String, WorkflowActivity] = {
    def actuate(contextObject: EntityInstance, targetDefinition: WorkflowDefinition) = {
      workflowFactory.createWorkflow(transaction.transactionContext, targetDefinition, contextObject)
        .leftMap {
          // A locked target definition becomes a translated message naming that definition's
          // qualified name.
          case FailedDueToLockedDefinition =>
            translatableTexts.cantInstantiateWorkflowSubWorkflowDefinitionLocked
              .translate(transaction.transactionContext, targetDefinition.qualifiedName)
        }
        .map(_.copy(parentWorkflowId = Some(workflow.id)))
        .map { subWorkflowInstance =>
          val persistedSubWorkflow = workflowRepository.persistWorkflow(transaction, subWorkflowInstance)
          logger.debug(s"Instantiated sub workflow ${persistedSubWorkflow.describe}.")
          // The persisted instance is actuated, so the child started and the id recorded on the
          // activity are both the stored one.
          backend.actuateWorkflow(transaction, persistedSubWorkflow)
          activity.copy(subWorkflowId = Some(persistedSubWorkflow.id))
        }
    }

    val workflowName = callWorkflowDefinition.workflowName
    val parameterExpression = callWorkflowDefinition.parameterExpression
    val baseMessage = s"${workflow.describe} couldn't execute ${callWorkflowDefinition.describe}"

    val variableMap = WorkflowVariableMap.createFullMap(workflow)
    // Option turns a null evaluation result into a Left with the message below.
    Option(parameterExpression.evaluate[Any](transaction.transactionContext, variableMap)).toRight(
      s"$baseMessage. Expression for context object for '$workflowName' did not resolve into a useful object."
    )
      .flatMap[String, EntityInstance] {
        case entityInstance: EntityInstance => Right(entityInstance)
        // A bare id is loaded from storage, and an id that finds no entity ends in a Left.
        case entityId: EntityId =>
          workflowStorageRepository.retrieveById(transaction.transactionContext, entityId).toRight(
            s"$baseMessage. Context object for '$workflowName' with id $entityId is not found."
          )
        case anythingElse => Left(s"$baseMessage. Context object expression for '$workflowName' resulted unexpected result: $anythingElse")
      }
      .flatMap { contextObject: EntityInstance =>
        workflowDefinitionRepository.getWorkflowDefinitionOpt(name = workflowName).map(contextObject -> _).toRight(
          s"$baseMessage. Cannot find the workflow definition for '$workflowName'."
        )
      }
      .flatMap { case (contextObject: EntityInstance, targetDefinition: WorkflowDefinition) =>
        // The object must be of the context entity type that the target definition's current model
        // declares.
        if (contextObject.isOfType(targetDefinition.currentModel.contextEntity)) {
          Right(contextObject -> targetDefinition)
        } else {
          Left(s"$baseMessage. Expected an object of type ${targetDefinition.currentModel.contextEntity} as expression result, but got $contextObject.")
        }
      }
      .flatMap((actuate _).tupled)
  }
}
