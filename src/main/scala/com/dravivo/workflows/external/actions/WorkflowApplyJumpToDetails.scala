/*
 * Applies a jump-to configuration to a workflow instance. applyDetails first checks each requested
 * action against jump-to details regenerated from the unchanged workflow. It then folds the
 * actions over the workflow's current activities, and passes the result to
 * workflowService.putWorkflowIntoProgressWhenFailed. Finally it throws for current activities
 * whose eitherIdOrDefinition is Left, upgrades a workflow whose state is incompatible, and turns
 * any Left message into a DravivoRuntimeException. A jump aborts the source activity's non-final
 * sub-workflows and its ongoing user task before the target activity is created.
 */
package com.dravivo.workflows.external.actions

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.{WorkflowActivityDefinition, WorkflowVersion}
import com.dravivo.workflows.engine.WorkflowService
import com.dravivo.workflows.external.{ExecutionContext, Logger, Transaction, TranslatableTexts}
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity, WorkflowProcessingState, WorkflowState}
import com.dravivo.workflows.tasks.UserTaskService

class WorkflowApplyJumpToDetails(workflowService: WorkflowService,
                                 userTaskService: UserTaskService,
                                 translatableTexts: TranslatableTexts,
                                 context: ExecutionContext,
                                 logger: Logger) {

  /**
   * Validates, applies and normalises a jump-to configuration, throwing DravivoRuntimeException on
   * any failure.
   */
  def applyDetails(transaction: Transaction, details: ApplyJumpToDetails): Workflow = {

    // An empty workflow throws at once, before verification or any change.
    val workflow: Workflow = details.workflow.getOrElse(throw new DravivoRuntimeException(s"Workflow not found to apply jump-to to."))

    // JumpTo looks up the target definition by id in the current model and gives a Left naming the
    // workflow when it is not found. DoNothing returns the workflow unchanged.
    def applyAction(workflow: Workflow,caa: CurrentActivityApplication, activity: WorkflowActivity): Either[String, Workflow] = {
      caa.action match {
        case JumpTo(actionToActivityId) =>
          workflow.definition.currentModel.findActivity(_.id.equals(actionToActivityId)).toRight(s"Can't find the activity to jump to with id '$actionToActivityId' in ${workflow.describe}")
            .map(to => jumpActivityTo(transaction, workflow, activity, to))
        case DoNothing => Right(workflow)
      }
    }

    def applyActionsForCurrentActivities(workflow: Workflow): Either[String, Workflow] = {
      // Each step looks in the workflow left by the previous step. For actions A then B, B's
      // activity is found in the workflow after A's jump. The first Left skips every later action.
      details.currentActivities.foldLeft[Either[String, Workflow]](Right(workflow))((workflowOrError, caa) =>
        workflowOrError match {
          case Right(wf) =>
            wf.current.find(_.definitionId.equals(caa.activityId))
              .toRight(s"Currently in-progress activity for id '${caa.activityId}' not found in ${wf.describe}.")
              .flatMap(applyAction(wf, caa, _))
          case left => left
        })
    }

    // Verification sees the workflow before any jump. The in-progress step runs only when every
    // action succeeded.
    verify(workflow, details.currentActivities)
      .flatMap(_ => applyActionsForCurrentActivities(workflow))
      .map(workflowService.putWorkflowIntoProgressWhenFailed(transaction, _))
    match {
      // Guards are tried in order, so this throws even when the state is also incompatible.
      case Right(workflow) if workflow.current.exists(_.eitherIdOrDefinition.isLeft) =>
        throw new DravivoRuntimeException(s"Can't apply jump-to configuration. At least one current activity does not exist in the latest version.")
      case Right(workflow) if workflow.state.isIncompatible =>
        upgradeToLatestVersion(workflow)
      case Right(workflow) => workflow
      case Left(message) =>
        // The specific Left message is appended after the generic explanation.
        throw new DravivoRuntimeException(s"Can't apply jump-to configuration. The workflow must have been changed since the jump-to options have been generated. " + message)
    }
  }

  private def jumpActivityTo(transaction: Transaction, workflow: Workflow, from: WorkflowActivity, to: WorkflowActivityDefinition): Workflow = {
    def abortOngoingUserTask(workflow: Workflow, from: WorkflowActivity): Workflow = {
      // The returned workflow replaces the input, and a trace line is logged only when a task was
      // actually aborted.
      val (newWorkflow, abortedTask) = userTaskService.abortOngoingUserTask(transaction, workflow, from)
      abortedTask.map(_.name).foreach(tn => logger.trace(s"Task '$tn' for activity '${from.id}' in ${newWorkflow.describe} aborted successfully."))
      newWorkflow
    }

    // Runs first, inside the same transaction, for sub-workflows that are not final. Its result is
    // not used.
    workflowService.abortOngoingSubWorkflowsWhen(transaction, from, s"Aborted because the parent ${workflow.describe} is jumping to different activity.", !_.isFinal)
    val newWorkflow = abortOngoingUserTask(workflow, from)
    logger.trace(s"Jumping from current activity ${from} '${from.id}' to '${to.describe}' for ${newWorkflow.describe}")
    // The target activity is created on the workflow after the task abort, so the jump sees that
    // change.
    val activity = newWorkflow.createActivity(to)
    // The new activity is flagged as a migration activity, which marks an ad-hoc jump rather than
    // normal flow.
    newWorkflow.adhocJumpTo(from, activity.copy(isMigrationActivity = true))
  }

  private def upgradeToLatestVersion(workflow: Workflow): Workflow = {
    val latestVersion: WorkflowVersion = workflow.definition.version.current

    // Only current activities on an older version get a migration copy, built against the
    // definition of the workflow as upgraded so far. The result then gets the saved previous
    // state, or InProgress if there is none, with previousState cleared and processing set to
    // OnStateChange.
    workflow.current.foldLeft(workflow)((upgradedWorkflow, current) => {
      if (current.versionId.equals(latestVersion.id)) upgradedWorkflow
      else upgradedWorkflow.upgradeTo(current, current.createMigrationCopy(upgradedWorkflow.definition))
    }).copy(previousState = None, processingState = WorkflowProcessingState.OnStateChange, state = workflow.previousState.getOrElse(WorkflowState.InProgress))
  }

  private def verify(workflow: Workflow, currentActivityApplications: Iterable[CurrentActivityApplication]): Either[String, Unit] = {
    def verifyAction(caa: CurrentActivityApplication, currentActivity: CurrentActivity): Either[String, Unit] =
      caa.action match {
        case JumpTo(actionActivityId) =>
          // A JumpTo passes only if some target has the same modelID and exists in the current
          // version.
          if (currentActivity.targets.exists(t => t.activity.modelID.equals(actionActivityId) && t.existsInCurrentVersion)) Right(())
          else Left(s"The configured target activity is not applicable for the ${currentActivity.details.activity.typeName} '${currentActivity.details.activity.caption}' activity.")
        // Any other action, such as DoNothing, passes without checks.
        case _ => Right(())
      }

    val jumpToDetailsGenerator = new WorkflowJumpToDetailsGenerator(translatableTexts, context)
    val workflowJumpToDetails = jumpToDetailsGenerator.generateJumpToDetails(workflow)
    // Each application must match a generated current activity by modelID. The first Left is kept
    // and the remaining applications are skipped.
    currentActivityApplications.foldLeft[Either[String, Unit]](Right(())) {
      case (Right(_), caa) =>
        workflowJumpToDetails.currentActivities.find(_.details.activity.modelID.equals(caa.activityId))
          .toRight[String]("One of the in-progress activities is not found in the provided jump-to configuration.")
          .flatMap(verifyAction(caa, _))
      case (left, _) => left
    }
  }

}
