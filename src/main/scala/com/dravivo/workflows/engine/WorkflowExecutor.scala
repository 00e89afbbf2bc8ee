/*
 * Runs a workflow instance's activities one at a time inside a shared transaction. execute seeds a
 * FIFO queue with resolvers for the workflow's current activity ids. Each resolver is dequeued and
 * resolved against the latest workflow state, then run by executeCurrentActivity. The activity's
 * result becomes either Cont, which carries the updated workflow and resolvers to append to the
 * queue, or Stop, which ends the run at once. Each Cont subtracts its stepCounter from the
 * execution budget, and at zero the workflow is passed to backend.actuateWorkflow and returned
 * unfinished.
 */
package com.dravivo.workflows.engine

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition._
import com.dravivo.workflows.engine.activities.{WorkflowActivityFactory, WorkflowActivityExecutionResult => res}
import com.dravivo.workflows.external.{Backend, Logger, Transaction}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}

import scala.annotation.tailrec
import scala.util.control.NonFatal

class WorkflowExecutor(
  logger: Logger,
  maxActivityExecutionCount: Int,
  backend: Backend,
  activityFactory: WorkflowActivityFactory
) {

  private[engine] def execute(transaction: Transaction, workflow: Workflow): Workflow = {
    // Executes pending activities until none are left, a Stop is reached or the execution budget runs out
    @tailrec def run(workflowInstance: Workflow,
                     activities: List[ActivityResolver],
                     remainingExecutions: Int): Workflow =
    // The budget is checked before dequeuing, so a maxActivityExecutionCount of 0 runs nothing.
    // Example with a budget of 3 and results Continue, Suspend, Continue, Continue: the budget
    // goes 3→2→2→1→0, so four activities run before this branch is taken.
    if (remainingExecutions == 0) {
      logger.debug(
        s"Reached $maxActivityExecutionCount activities executed at once for ${workflowInstance.describe}. " +
          s"Suspending workflow allowing other workflows to be executed."
      )
      // Activities still in the queue are not executed here, and the instance is returned as it
      // stands after the backend call.
      backend.actuateWorkflow(transaction, workflowInstance)
      workflowInstance
    } else activities match {
      case head :: tail =>
        val (resolvedInstance, activity) = head.resolve(workflowInstance)
        executeCurrentActivity(transaction, resolvedInstance, activity) match {
          case Cont(updatedWorkflow, newActivities, counterDecrement) =>
            // New resolvers go after the tail, so activities already queued run before any
            // follow-ups they produce. Parallel branches therefore advance in turn, one step each.
            run(updatedWorkflow, tail ::: newActivities, remainingExecutions - counterDecrement)

          // Stop drops every resolver still queued, including parallel branches that have not run
          // yet.
          case Stop(stoppedWorkflow) => stoppedWorkflow
        }

      case Nil => workflowInstance
    }

    run(workflow, workflow.currentIds.toList.map(ExistingActivity), maxActivityExecutionCount)
  }

  private def executeCurrentActivity(
    transaction: Transaction,
    workflow: Workflow,
    current: WorkflowActivity
  ): ExecutionInstruction = {
    // The factory lookup, the execution and the mapping of the result all happen inside one
    // savepoint of the caller's transaction.
    transaction.withinSavepoint {
      val activityExecutor = activityFactory.create(current.definition)

      logger.trace(
        s"Executing ${workflow.describe} activity '${current.definition.describe}'."
      )

      // Non-fatal exceptions from the activity become res.Error, so they end the run through Stop,
      // like an error the activity reports itself. Fatal throwables are not caught here.
      val result: res = handleException {
        activityExecutor.execute(transaction, workflow, current)
      }

      logger.trace(
        s"Executing ${workflow.describe} activity '${current.definition.describe}' resulted in '$result'."
      )

      result match {
        case res.Continue(n) =>
          val activity = workflow.createActivity(n)
          transitionAndContinue(workflow, current, activity :: Nil)

        // The transition starts from the updated activity a rather than current, so the workflow
        // keeps the state the activity returned.
        case res.UpdateAndContinue(a, n) =>
          val activity = workflow.createActivity(n)
          transitionAndContinue(workflow, a, activity :: Nil)

        case res.ContinueParallel(activities) =>
          transitionAndContinue(workflow, current, activities.map(workflow.createActivity))

        case res.UpdateAndSuspend(a) =>
          Cont(workflow.updateAndSuspend(a))

        case res.Suspend =>
          // Suspend, NoOp and StopBranch use dontCount, so these steps consume none of the
          // execution budget.
          Cont(workflow.suspend(current)).dontCount

        case res.EndWorkflow =>
          Stop(workflow.finish(current))

        case res.UpdateAndError(a, message, ex) =>
          Stop(logErrorAndUpdate(workflow, a, ex, message))

        case res.Error(message, ex) =>
          Stop(logErrorAndUpdate(workflow, current, ex, message))

        case res.NoOp =>
          Cont(workflow).dontCount

        case res.StopBranch(a) =>
          val workflowInstance = workflow.stopBranch(current)
          // The finder resolves only when dequeued, against the workflow state at that time. It
          // throws DravivoRuntimeException if no unreplaced current activity matches a.
          val finder = ActivityFinder(current.id, a)
          Cont(workflowInstance, finder :: Nil).dontCount
      }

    }
  }

  /**
   * fn is by-name, so the activity runs inside this try rather than before the call.
   */
  private def handleException(fn: => res): res = try {
    fn
  } catch {
    case NonFatal(ex) => res.Error(ex.getMessage, Some(ex))
  }

  private def transitionAndContinue(
    workflow: Workflow, current: WorkflowActivity, activities: List[WorkflowActivity]
  ) = {
    val (updatedWorkflow, updatedActivities) = workflow.transitionTo(current, activities)
    // Only ids are queued. Each one is looked up in activityMap when it is dequeued, so it sees
    // every workflow update made in between.
    Cont(updatedWorkflow, updatedActivities.map(_.id).map(ExistingActivity))
  }

  private def logError(
    workflow: Workflow, current: WorkflowActivity, ex: Option[Throwable], message: String
  ): Unit = {
    ex match {
      case Some(e) => logger.error(
        s"Executing ${workflow.describe} activity '${current.definition.describe}' resulted in error: $message", e
      )
      case None => logger.error(
        s"Executing ${workflow.describe} activity '${current.definition.describe}' resulted in error: $message"
      )
    }
  }

  private def logErrorAndUpdate(
    workflow: Workflow, current: WorkflowActivity, ex: Option[Throwable], message: String
  ) = {
    logError(workflow, current, ex, message)
    workflow.updateAndError(current, message)
  }

  sealed private trait ExecutionInstruction

  private case class Stop(workflow: Workflow) extends ExecutionInstruction

  /**
   * Each executed step costs stepCounter against the budget. The default is 1, and dontCount sets
   * it to 0.
   */
  private case class Cont(workflowInstance: Workflow, newActivities: List[ActivityResolver] = Nil, stepCounter: Int = 1) extends ExecutionInstruction {
    def dontCount: Cont = copy(stepCounter = 0)
  }

  sealed private trait ActivityResolver {
    def resolve(instance: Workflow): (Workflow, WorkflowActivity)
  }

  private case class ExistingActivity(activityID: UUID) extends ActivityResolver {
    override def resolve(workflow: Workflow): (Workflow, WorkflowActivity) = (workflow, workflow.activityMap(activityID))
  }

  private case class ActivityFinder(previousId: UUID, definition: WorkflowActivityDefinition, firstAttempt: Boolean = true) extends ActivityResolver {
    override def resolve(workflow: Workflow): (Workflow, WorkflowActivity) = {
      // The first current activity with an equal definition that is not replaced is linked to the
      // activity identified by previousId. The workflow returned by link is used from then on.
      val previous = workflow.activityMap(previousId)
      workflow.current
        .find(activity => activity.definition == definition && !activity.state.isReplaced)
        .map(activity => workflow.link(activity, previous))
        .getOrElse(throw new DravivoRuntimeException(
          s"Cannot find activity for definition ${definition.describe} in current activities: ${workflow.current.mkString(", ")}"))
    }
  }

}
