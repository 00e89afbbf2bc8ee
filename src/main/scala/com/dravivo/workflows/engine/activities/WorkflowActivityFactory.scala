/*
 * Turns each activity definition into the executor that runs it, chosen by the definition's
 * runtime type. The factory holds the shared logger, backend, texts, workflow factory and
 * repositories, and hands each executor only what its constructor takes. Each executor comes from
 * its case-class apply on every call, and a definition type with no case raises an exception.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.WorkflowActivityDefinition
import com.dravivo.workflows.definition.activities._
import com.dravivo.workflows.engine.WorkflowFactory
import com.dravivo.workflows.external.{ Logger, TranslatableTexts, Backend }
import com.dravivo.workflows.internal.{ Repositories }

class WorkflowActivityFactory(
  logger: Logger,
  backend: Backend,
  translatableTexts: TranslatableTexts,
  workflowFactory: WorkflowFactory,
  repositories: Repositories) {

  /**
   * Type patterns are tried top to bottom and the first match wins. A definition that fits more
   * than one listed type therefore gets the executor of the earlier case.
   */
  def create(workflowActivityDefinition: WorkflowActivityDefinition): WorkflowActivityExecutor = {

    workflowActivityDefinition match {

      case startWorkflowActivityDefinition: StartWorkflowActivityDefinition =>
        StartWorkflowActivity(startWorkflowActivityDefinition)

      // End workflow activity
      case explicitEndWorkflowActivityDefinition: ExplicitEndWorkflowActivityDefinition =>
        EndWorkflowActivity(logger)

      case implicitEndWorkflowActivityDefinition: ImplicitEndWorkflowActivityDefinition =>
        EndWorkflowActivity(logger)

      // Sub-workflow activity
      case callWorkflowActivityDefinition: CallWorkflowActivityDefinition =>
        // Starting a sub-workflow needs the workflow factory and three repositories. Only these
        // call and user-task cases reach into the repositories.
        CallWorkflowActivity(
          logger,
          backend,
          translatableTexts,
          workflowFactory,
          repositories.workflowStorageRepository,
          repositories.workflowDefinitionRepository,
          repositories.workflowRepository,
          callWorkflowActivityDefinition
        )

      // Exclusive split activity
      case exclusiveSplitActivityDefinition: ExclusiveSplitActivityDefinition =>
        ExclusiveSplitActivity(logger, exclusiveSplitActivityDefinition)

      // Parallel split activity
      case parallelSplitActivityDefinition: ParallelSplitActivityDefinition =>
        ParallelSplitActivity(parallelSplitActivityDefinition)

      case parallelSplitMergeActivityDefinition: ParallelSplitMergeActivityDefinition =>
        ParallelSplitMergeActivity(logger, parallelSplitMergeActivityDefinition)

      case parallelSplitBranchStopperActivityDefinition: ParallelSplitBranchStopperActivityDefinition =>
        ParallelSplitBranchStopperActivity(parallelSplitBranchStopperActivityDefinition)

      // User task activity
      case userTaskActivityDefinition: UserTaskActivityDefinition =>
        // User tasks also get the user-task repository, which no other case uses.
        UserTaskActivity(
          logger,
          backend,
          repositories.workflowRepository,
          repositories.workflowStorageRepository,
          repositories.userTaskRepository,
          userTaskActivityDefinition
        )

      // Wait for notification activity
      case waitForNotificationActivityDefinition: WaitForNotificationActivityDefinition =>
        WaitForNotificationActivity(logger, waitForNotificationActivityDefinition)

      // Call microflow activity
      case callMicroflowTaskActivityDefinition: CallMicroflowTaskActivityDefinition =>
        CallMicroflowTaskActivity(
          logger,
          backend,
          callMicroflowTaskActivityDefinition
        )

      // Jump to activity
      case jumpToActivityDefinition: JumpToActivityDefinition =>
        JumpToActivity(
          logger,
          jumpToActivityDefinition
        )

      // Any definition class not listed above ends here. The message carries the fully qualified
      // class name, so a new activity type needs its own case before it can run.
      case _ => throw new DravivoRuntimeException("Unsupported workflow activity type '" + workflowActivityDefinition.getClass.getName + "'.")
    }

  }

}
