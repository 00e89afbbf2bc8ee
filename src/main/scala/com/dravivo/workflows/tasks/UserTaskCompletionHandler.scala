/*
 * Decides, from the outcome votes stored for a user task, whether the task is finished and which
 * outgoing flow it takes. The companion's factory picks a single-input or multi-input handler from
 * the activity definition's task-completion setting. Callers check a vote with
 * validateOnSetOutcome before it is recorded, and evaluateOutcomes later maps the decided outcome
 * string to a flow. Each evaluation re-reads the votes from the repository, so handlers keep no
 * vote state between calls.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.definition.activities.{
  AbsoluteAmountUserInput,
  AllUserInput,
  ConsensusInputCompletionCriteria,
  InputCompletionCriteria,
  MultiInputCompletion,
  PercentageAmountUserInput,
  SingleInputCompletion,
  TargetUserInput,
  UserTaskActivityDefinition,
  UserTaskOutcomeFlow,
  VetoInputCompletionCriteria
}
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.WorkflowActivity
import com.dravivo.workflows.internal.Result
import com.dravivo.workflows.tasks.UserTaskService.{Error, UserError}
import com.dravivo.workflows.tasks.domainmodel.WorkflowUserTaskOutcomeEntity

sealed trait UserTaskCompletionHandler {

  protected type Outcome = String

  /**
   * Returns None while the stored votes do not yet decide an outcome.
   */
  def evaluate(context: ExecutionContext, task: UserTask): Option[Outcome]

  /**
   * A Left means the user may not record this vote now.
   */
  def validateOnSetOutcome(context: ExecutionContext, translatableTexts: TranslatableTexts, task: UserTask, userId: EntityId, selectedOutcome: Outcome): Either[Error, Unit]

  /**
   * The outgoing flow of the outcome the votes decide, None while undecided, and an error when the
   * decided outcome is none of the activity's outcomes.
   */
  def evaluateOutcomes(context: ExecutionContext, task: UserTask, definition: UserTaskActivityDefinition): Result[Option[UserTaskOutcomeFlow]] =
    evaluate(context, task) match {
      case None => Result.OK(None)
      case Some(outcome) =>
        // find takes the first flow whose value equals the outcome exactly, so if flows share a
        // value, the earlier one wins.
        definition.outgoingFlows.find(_.value == outcome).map(flow => Result.OK(Some(flow)))
          .getOrElse(Result.TechError(s"Outcome '$outcome' is not an outcome of ${definition.describe}."))
    }
}

object UserTaskCompletionHandler {

  def apply(workflowStorageRepository: WorkflowStorageRepository, activity: WorkflowActivity): UserTaskCompletionHandler = {
    // The cast requires the activity to be a user task; any other definition throws
    // ClassCastException here.
    val activityDefinition = activity.definition.asInstanceOf[UserTaskActivityDefinition]
    activityDefinition.taskCompletion match {
      case SingleInputCompletion() =>
        SingleInputCompletionHandler(workflowStorageRepository)
      case MultiInputCompletion(targetUserInput, completionCriteria) =>
        MultiInputCompletionHandler(workflowStorageRepository, activityDefinition, targetUserInput, completionCriteria)
    }
  }


  private case class SingleInputCompletionHandler(workflowStorageRepository: WorkflowStorageRepository) extends UserTaskCompletionHandler {
    override def evaluate(context: ExecutionContext, task: UserTask): Option[Outcome] =
      // The earliest vote by time decides, and later votes are ignored; with no votes the task
      // stays undecided.
      WorkflowUserTaskOutcomeEntity.findByUserTask(workflowStorageRepository, context, task)
        .sortBy(_.getTime)
        .headOption
        .map(_.getOutcome)

    override def validateOnSetOutcome(context: ExecutionContext, translatableTexts: TranslatableTexts, task: UserTask, userId: EntityId, selectedOutcome: Outcome): Either[Error, Unit] =
      // Only the assigned user may set the outcome; the selected outcome value is not checked
      // here.
      if (!task.assignedUser.contains(userId)) {
        Left(UserError(translatableTexts.cantCompleteTaskNotAssignedToYou.translate(context)))
      } else {
        Right(())
      }
  }

  private case class MultiInputCompletionHandler(workflowStorageRepository: WorkflowStorageRepository, userActivityDefinition: UserTaskActivityDefinition, targetUserInput: TargetUserInput, completionCriteria: InputCompletionCriteria) extends UserTaskCompletionHandler {

    override def validateOnSetOutcome(context: ExecutionContext, translatableTexts: TranslatableTexts, task: UserTask, userId: EntityId, selectedOutcome: Outcome): Either[Error, Unit] =
      // Each user votes once, so a second vote from the same user is rejected.
      if (WorkflowUserTaskOutcomeEntity.existsOutcomeByUserTaskAndUser(workflowStorageRepository, context, task, userId)) {
        Left(UserTaskService.TechError("The user task has already been completed by the user"))
      } else {
        Right(())
      }

    private def getDefinedTargetedUserSize(task: UserTask, targetUserInput: TargetUserInput): Int =
      targetUserInput match {
        case AllUserInput =>
          task.targetedUsers.size
        case AbsoluteAmountUserInput(amount) =>
          amount
        case PercentageAmountUserInput(percentage) =>
          // Rounds up, e.g. 5 targeted users at 50% gives ceil(2.5) = 3 required votes.
          Math.ceil(task.targetedUsers.size * percentage / 100.0).toInt
      }

    override def evaluate(context: ExecutionContext, task: UserTask): Option[Outcome] =
      completionCriteria match {
        case ConsensusInputCompletionCriteria(fallbackOutcome) =>
          evaluateConsensus(context, task, fallbackOutcome)
        case VetoInputCompletionCriteria(vetoOutcome) =>
          evaluateVeto(context, task, vetoOutcome)
        // Majority and threshold decide from the votes in the order they were cast.
        case criteria =>
          // Sorting by time gives the criteria the votes in casting order.
          val votes = WorkflowUserTaskOutcomeEntity.findByUserTask(workflowStorageRepository, context, task).sortBy(_.getTime)
          // The required amount is derived from the number of targeted users.
          criteria.determineOutcome(targetUserInput.determineRequiredAmount(task.targetedUsers.size), votes.map(_.getOutcome))
      }

    private def evaluateConsensus(context: ExecutionContext, task: UserTask, fallbackOutcome: Outcome): Option[Outcome] = {
      def consensusUnreachable(votesByOutcome: Map[Outcome, List[WorkflowUserTaskOutcomeEntity]], definedTargetedUserCount: Int) =
        // Consensus is impossible once two distinct outcomes have votes, or when fewer users are
        // targeted than votes are required (e.g. 2 targeted, 3 required).
        votesByOutcome.keys.size > 1 || task.targetedUsers.size < definedTargetedUserCount

      def consensusReached(votesByOutcome: Map[Outcome, List[WorkflowUserTaskOutcomeEntity]], definedTargetedUserCount: Int) =
        // This runs only after the unreachable check, so at most one outcome has votes here, and
        // it wins once its votes reach the required count.
        votesByOutcome.find {
          case (_, votesForOutcome) => votesForOutcome.size >= definedTargetedUserCount
        }.map {
          case (outcome, _) => outcome
        }

      val votes = WorkflowUserTaskOutcomeEntity.findByUserTask(workflowStorageRepository, context, task)
      val votesByOutcome = votes.groupBy(_.getOutcome)
      val definedTargetedUserCount = getDefinedTargetedUserSize(task, targetUserInput)

      // The fallback takes precedence. With 3 required, votes A, A give None, and A, A, B give the
      // fallback outcome.
      Option.when(consensusUnreachable(votesByOutcome, definedTargetedUserCount))(fallbackOutcome).orElse(
        consensusReached(votesByOutcome, definedTargetedUserCount)
      )
    }

    private def evaluateVeto(context: ExecutionContext, task: UserTask, vetoOutcome: Outcome): Option[Outcome] = {
      def sufficientVotesForOutcome(votesByOutcome: Map[Outcome, List[WorkflowUserTaskOutcomeEntity]]) =
        votesByOutcome.find {
          // Any outcome reaching the required count decides; if several do, Map iteration order
          // picks one.
          case (_, votesForOutcome) => votesForOutcome.size >= getDefinedTargetedUserSize(task, targetUserInput)
        }.map {
          case (outcome, _) => outcome
        }

      val votes = WorkflowUserTaskOutcomeEntity.findByUserTask(workflowStorageRepository, context, task)
      val votesByOutcome = votes.groupBy(_.getOutcome)

      // A single veto vote decides at once, whatever the other votes are. With 2 required, votes
      // approve and veto give the veto outcome, while approve, approve give approve.
      Option.when(votes.exists(_.getOutcome == vetoOutcome))(vetoOutcome).orElse(
        sufficientVotesForOutcome(votesByOutcome)
      )
    }
  }
}
