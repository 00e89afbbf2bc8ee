/*
 * Runs the microflow of a suspended call-microflow activity and records which outgoing flow its
 * result selects. handleCallMicroflowAction resolves the workflow and current activity, checks
 * their state, then runMicroflowForActivity calls the microflow in a transaction, matches the
 * result to a flow, re-reads the workflow with a lock to store the outcome, and actuates the
 * workflow while it is still in progress. Any error on that path is written onto the activity in a
 * second transaction by storeFailureOnActivity. The microflow itself is run through the
 * MicroflowCallerToEvaluatedCondition trait.
 */
package com.dravivo.workflows.external.actions

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.activities.{CallMicroflowTaskActivityDefinition, MicroflowCallSettings, OutcomeBasedFlow}
import com.dravivo.workflows.engine.WorkflowStateProcessor
import com.dravivo.workflows.external.{EvaluatedCondition, _}
import com.dravivo.workflows.instance.WorkflowActivityState.ActivitySuspended
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity, WorkflowRepository, WorkflowVariableMap}
import com.dravivo.workflows.internal.EitherOps._

import scala.util.Try

class CallMicroflowTaskAction(
  logger: Logger,
  workflowRepository: WorkflowRepository,
  transactionManager: TransactionManager,
  backend: Backend,
  workflowStateProcessor: WorkflowStateProcessor,
  microflowCaller: MicroflowCallerToEvaluatedCondition
) {

  /**
   * The first read takes no lock, so both preconditions (activity suspended, no outcome yet) are
   * checked again under lock when the outcome or failure is stored.
   */
  def handleCallMicroflowAction(workflowContext: ExecutionContext, workflowId: EntityId, activityUuid: UUID): Unit = {
    val result = resolveObjects(workflowContext, workflowId, activityUuid)
      .toLeftWhen {
        case (wf, a) if !a.state.isSuspended => s"Activity ${a.definition.describe} of workflow ${wf.describe} is in state ${a.state}, expected 'Suspended'."
        case (wf, a) if a.outcome.nonEmpty => s"Activity ${a.definition.describe} of workflow ${wf.describe} already has an outcome."
      }
      .leftMap(msg => new DravivoRuntimeException(s"Error while executing call-microflow action of workflow: $msg"))
      .flatMap {
        case (workflow, activity) =>
          runMicroflowForActivity(workflowContext, workflow, activity)
      }

    // A failure is stored in a new transaction. If storing it is refused, for example because the
    // activity already failed or already has an outcome, the error is only logged as a warning.
    result.left.foreach { t =>
      transactionManager.withTransaction(workflowContext) { transaction =>
        storeFailureOnActivity(transaction, workflowContext, workflowId, activityUuid, t) match {
          case Right(_) =>
            logger.error(s"Error while executing microflow-call action.: '${t.getMessage}'.", t)
          case Left(m) =>
            logger.warn(s"Error while storing failure during execution microflow-call action ignored. Reason: $m", t)
        }
      }
    }
  }

  private def runMicroflowForActivity(workflowContext: ExecutionContext, workflow: Workflow, activity: WorkflowActivity): Either[Throwable, Unit] = {
    val definition = activity.definition.asInstanceOf[CallMicroflowTaskActivityDefinition]
    val microflowName = definition.callSettings.microflowName
    lazy val desc = s"microflow '$microflowName' for call-microflow activity ${activity.definition.describe} of workflow ${workflow.describe}"

    logger.debug(s"Starting $desc.")

    // Try turns exceptions thrown inside the transaction into a Left, and flatten merges them with
    // the Left produced when no flow matches, giving a single Either[Throwable, Unit].
    Try {
      transactionManager.withTransaction(workflowContext) { transaction =>
        val variableMap = WorkflowVariableMap.createFullMap(workflow)

        val result = microflowCaller.executeMicroflow(workflowContext, variableMap, definition.callSettings)

        // The first outgoing flow whose value the evaluated result matches is chosen. If no flow
        // matches, the result is a Left and the failure path in handleCallMicroflowAction runs.
        definition.outgoingFlows.find(flow => result.matches(flow.value)).
          toRight(new DravivoRuntimeException(s"Can't find the outcome corresponding to the result of executing $desc.")).
          flatMap { outcome =>
            val storeResult = storeOutcomeOnActivity(transaction, workflowContext, workflow.id, activity.id, outcome)
            storeResult match {
              case Right(_) =>
                logger.trace(s"${desc.capitalize} completed successfully with outcome '${outcome.describe}'.")
              case Left(message) =>
                logger.warn(s"Result of $desc ignored. Reason: $message")
            }
            // A refused store (a message string) becomes Right(false): it is logged rather than
            // treated as a failure, and the workflow is not actuated.
            storeResult.leftToRight(false)
          }.map { triggerWorkflow =>
            if (triggerWorkflow) {
              backend.actuateWorkflow(transaction, workflow)
            }
            ()
          }
      }
    }.toEither.flatten
  }

  /**
   * The store methods pass lockForUpdate = true so the workflow is read again under lock inside
   * their own transaction.
   */
  private def resolveObjects(workflowContext: ExecutionContext, workflowId: EntityId, activityUuid: UUID, lockForUpdate: Boolean = false): Either[String, (Workflow, WorkflowActivity)] = {
    for {
      workflow <- workflowRepository.getWorkflow(workflowContext, workflowId, lockForUpdate)
      activity <- findCurrentActivity(workflow, activityUuid)
    } yield (workflow, activity)
  }

  private def storeOutcomeOnActivity(transaction: Transaction, workflowContext: ExecutionContext, workflowId: EntityId, activityUuid: UUID, outcome: OutcomeBasedFlow): Either[String, Boolean] = {
    resolveObjects(workflowContext, workflowId, activityUuid, true)
      .toLeftWhen {
        case (_, a) if a.outcome.isDefined => s"Outcome already set on activity $a."
      }
      .map {
        case (workflow, activity) =>
          // An activity marked failed by an earlier attempt goes back to Suspended before it gets
          // the outcome, so a later successful run can clear the failure.
          val updatedActivity = if (activity.state.isFailed) activity.transitionTo(ActivitySuspended) else activity
          val updatedWorkflow = workflow.withActivity(updatedActivity.withOutcome(outcome.id, outcome.describe)) match {
            case w if w.state.isFailed && !w.current.exists(_.state.isFailed) =>
              // No failed activity remains, so the workflow's failure is resolved.
              workflowStateProcessor.processState(transaction, w.resolveFailure)
            case other => other
          }
          workflowRepository.persistWorkflow(transaction, updatedWorkflow)
          // The returned flag tells runMicroflowForActivity whether to actuate the workflow: true
          // only if the workflow is still in progress after the update.
          updatedWorkflow.state.isInProgress
      }

  }

  private def storeFailureOnActivity(transaction: Transaction, workflowContext: ExecutionContext, workflowId: EntityId, activityUuid: UUID, t: Throwable): Either[String, Unit] = {
    resolveObjects(workflowContext, workflowId, activityUuid, true)
      .toLeftWhen {
        // These checks keep an existing outcome from being overwritten and keep the same activity
        // from being failed twice.
        case (_, a) if a.outcome.isDefined => s"Outcome already set on activity $a."
        case (_, a) if a.state.isFailed => s"Activity $a already failed."
      }
      .map {
        case (workflow, activity) =>
          // The activity and workflow are marked as errored with the exception message, and the
          // state processor runs before the result is persisted.
          val failedWorkflow = workflowStateProcessor.processState(transaction, workflow.updateAndError(activity, s"Error occured while executing call-microflow activity: ${t.getMessage}."))
          workflowRepository.persistWorkflow(transaction, failedWorkflow)
          ()
      }
  }

  /**
   * Example: if activity A was replaced by B and B by C, B lists A in previousActivityIds and C
   * lists B. Looking up A therefore returns C. If no activity lists a replaced one, the result is
   * a Left.
   */
  private def findCurrentActivity(workflow: Workflow, activityUuid: UUID): Either[String, WorkflowActivity] = {
    // Follows the chain of replacements to the activity that is not replaced.
    def findReplacement(workflow: Workflow, activity: WorkflowActivity): Either[String, WorkflowActivity] = {
      workflow.activityMap.values.find(_.previousActivityIds.contains(activity.id)) match {
        case Some(a) if a.state.isReplaced => findReplacement(workflow, a)
        case Some(a) => Right(a)
        case None => Left(s"Can't find replacement activity for activity with id '${activity.id}' of workflow ${workflow.describe}")
      }
    }

    workflow.activityMap.get(activityUuid).
      toRight(s"Can't find activity with id '$activityUuid' in workflow ${workflow.describe}.").
      flatMap {
        case activity if activity.state.isReplaced => findReplacement(workflow, activity)
        case activity => Right(activity)
      }
  }

}

/**
 * The seam through which the microflow is run with the workflow's variables. Its
 * EvaluatedCondition result is matched against the values of the outgoing flows.
 */
trait MicroflowCallerToEvaluatedCondition {
  def executeMicroflow(executionContext: ExecutionContext, variableMap: VariableMap, microflowCallSettings: MicroflowCallSettings): EvaluatedCondition
}
