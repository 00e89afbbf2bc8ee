/*
 * Wires the workflow engine together by building its repositories, state processor, versioning,
 * factories, controller and services from the constructor dependencies. The vals in
 * WorkflowsModule are initialized top to bottom, and each later one uses earlier ones. Examples
 * are repositories feeding versioning, the activity factory and the controller, and
 * userTaskService feeding workflowService, which in turn feeds workflowDefinitionService. Moving a
 * val above one it depends on would hand the later constructor a null reference. The one activity
 * factory is shared by the controller's executor and by workflowService.
 */
package com.dravivo.workflows.internal

import com.dravivo.workflows.definition.WorkflowDefinitionRepository
import com.dravivo.workflows.definition.activities.MicroflowCallSettings
import com.dravivo.workflows.engine.activities._
import com.dravivo.workflows.engine.versioning.WorkflowVersioning
import com.dravivo.workflows.engine.{WorkflowService, _}
import com.dravivo.workflows.external._
import com.dravivo.workflows.tasks.UserTaskService

/**
 * Takes backend and translatableTexts as override val constructor parameters, which satisfies the
 * abstract backend member that the parent's field initializers call.
 */
class WorkflowsModuleImpl(logger: Logger,
                          configuration: WorkflowConfiguration,
                          override val backend: Backend,
                          workflowStorageRepository: WorkflowStorageRepository,
                          transactionManager: TransactionManager,
                          definitionRepository: WorkflowDefinitionRepository,
                          override val translatableTexts: TranslatableTexts,
                          defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings],
                          defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings])
    extends WorkflowsModule(logger, configuration, workflowStorageRepository, transactionManager, definitionRepository, translatableTexts, defaultWorkflowOnStateChangeHandler, defaultUserTaskOnStateChangeHandler)

abstract class WorkflowsModule(val logger: Logger,
                               val configuration: WorkflowConfiguration,
                               workflowStorageRepository: WorkflowStorageRepository,
                               val transactionManager: TransactionManager,
                               definitionRepository: WorkflowDefinitionRepository,
                               val translatableTexts: TranslatableTexts,
                               val defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings],
                               val defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]) {
  // Used while the members below are initialized, so implementations must have it ready at construction
  def backend: Backend
  /**
   * Only whether a default workflow handler exists is passed here, not its settings.
   */
  val workflowStateProcessor = new WorkflowStateProcessor(logger, backend, defaultWorkflowOnStateChangeHandler.isDefined)
  /**
   * Wraps the storage and definition repositories; the services below read them through this
   * object.
   */
  val repositories = new Repositories(logger, workflowStorageRepository, definitionRepository)
  val workflowVersioning = new WorkflowVersioning(logger, repositories)
  val workflowFactory = new WorkflowFactory()
  private val workflowActivityFactory = new WorkflowActivityFactory(logger, backend, translatableTexts, workflowFactory, repositories)
  /**
   * The executor is built inline and kept only by the controller;
   * configuration.maxActivityExecutions caps how many activity executions it runs.
   */
  val controller = new WorkflowController(logger, transactionManager, repositories.workflowDefinitionRepository, repositories.workflowRepository,
    new WorkflowExecutor(logger, configuration.maxActivityExecutions, backend, workflowActivityFactory),
    workflowVersioning, workflowStateProcessor, workflowFactory, backend, translatableTexts)

  /**
   * Unlike the state processor, this service receives the full default user task handler settings.
   */
  val userTaskService: UserTaskService = new UserTaskService(logger, transactionManager, repositories.workflowStorageRepository, repositories.userTaskRepository, repositories.workflowRepository,
    backend, translatableTexts, defaultUserTaskOnStateChangeHandler)

  val workflowService = new WorkflowService(logger, backend, translatableTexts, repositories.workflowRepository,
    workflowStateProcessor, userTaskService, configuration, workflowActivityFactory)

  /**
   * Gets the raw storage repository directly, not through repositories, along with the already
   * built workflowService.
   */
  val workflowDefinitionService = new WorkflowDefinitionService(logger, backend, definitionRepository,
    workflowStorageRepository, workflowService)
}
