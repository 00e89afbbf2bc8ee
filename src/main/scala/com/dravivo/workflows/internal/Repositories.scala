/*
 * Groups the logger, storage and definition repositories, and from them builds one workflow
 * repository and one user-task repository when each Repositories instance is created.
 */
package com.dravivo.workflows.internal

import com.dravivo.workflows.definition.WorkflowDefinitionRepository
import com.dravivo.workflows.external.{Logger, WorkflowStorageRepository}
import com.dravivo.workflows.instance.WorkflowRepository
import com.dravivo.workflows.tasks.UserTaskRepository

case class Repositories(
  logger: Logger,
  workflowStorageRepository: WorkflowStorageRepository,
  workflowDefinitionRepository: WorkflowDefinitionRepository
) {
  val workflowRepository: WorkflowRepository = new WorkflowRepository(
    logger,
    workflowStorageRepository,
    workflowDefinitionRepository
  )
  /**
   * Unlike workflowRepository, this one is given only the storage repository.
   */
  val userTaskRepository: UserTaskRepository = new UserTaskRepository(
    workflowStorageRepository
  )
}
