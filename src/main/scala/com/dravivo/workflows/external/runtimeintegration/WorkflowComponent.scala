/*
 * Builds and rebuilds the workflow engine in response to three runtime events. handleEvent routes
 * each event by topic. Model-loaded stores the entity instance factory and the workflows model.
 * Before-startup and model-reloaded both run initializeWorkflowEngine, which parses the model's
 * workflows into definitions, syncs them with the stored ones, and builds a fresh WorkflowsModule
 * and WorkflowActions. After each build, instances of upgraded, reintroduced and newly obsolete
 * definitions are actuated in one transaction. The mutable fields are shared state, so
 * model-loaded has to arrive before either build path.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.event.EventConstants._
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.webui.internal.{WebUI, WebUIImpl}
import com.dravivo.workflows.definition._
import com.dravivo.workflows.definition.activities.MicroflowCallSettings
import com.dravivo.workflows.external.runtimeintegration.microflow._
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.internal.{WorkflowsModule, WorkflowsModuleImpl}
import com.dravivo.workflows.model.ModelClassMap
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventHandler}

/**
 * Logger node name used by both the startup and the reload paths, so their messages land under one
 * node.
 */
object WorkflowComponent {
  val LogNodeName = "Workflow Engine"
}

/**
 * The event.topics properties are what make the framework deliver events to handleEvent. A topic
 * added here also needs a case there, or it falls into the empty default and does nothing.
 */
@Component(
  service = Array(classOf[WorkflowComponent], classOf[EventHandler]),
  immediate = true,
  property = Array(
    "event.topics:String=com/dravivo/events/model/loaded",
    "event.topics:String=com/dravivo/events/model/reloaded",
    "event.topics:String=com/dravivo/events/runtime/beforeStartupAction"
  )
)
/**
 * Both references are injected before construction, and the constructor body registers the model
 * classes right away. That registration therefore comes before any event this component handles.
 */
class WorkflowComponent @Activate()(
    @Reference private[this] val runtime: MxRuntime,
    @Reference private[this] val configuration: WorkflowConfiguration
) extends EventHandler { self =>
  /**
   * Structural type that lets actuateInstances take any sequence of definitions exposing an id,
   * whatever the element class. Scala calls id on such a type through reflection.
   */
  private type IdentifiableDefinition = {
    def id: EntityId
  }
  /**
   * These four fields stay null until events set them. Model-loaded sets the factory and the
   * model; before-startup or reload sets the module and the actions.
   */
  private var _dravivoEntityInstanceFactory: DravivoEntityInstanceFactory = _
  private var _workflowsModule: WorkflowsModule                         = _
  private var _workflowActions: WorkflowActions                         = _
  private var _workflowModel: WorkflowsModel                            = _
  /**
   * Fetched once at construction and handed to every WorkflowActions built on startup or reload.
   */
  private val webUI: WebUI                                              = WebUIImpl.getInstance()

  // Register the model classes with the runtime.
  runtime.registerModelClasses(ModelClassMap.classes)

  def workflowsModule: WorkflowsModule = _workflowsModule
  def workflowActions: WorkflowActions = _workflowActions
  /**
   * Looked up from the runtime on every access rather than cached.
   */
  def component                        = runtime.getMainComponent
  /**
   * Each access builds a new parser. One engine build therefore creates several separate
   * instances: one for each handler setting, two in createWorkflowDefinitionFactory, and two
   * inside that method's passes to its factories.
   */
  def expressionParser                 = new DravivoExpressionParser(component)
  def core                             = component.core

  def workflowModel: WorkflowsModel = _workflowModel
  def dravivoEntityInstanceFactory   = _dravivoEntityInstanceFactory

  /**
   * Lazy, so it is created on the first engine build and then reused by every later rebuild.
   */
  lazy val refreshUtility = new RefreshUtility(runtime)

  /**
   * An implementation of EventHandler and our only implemented event consumer function.
   *
   * This will handle all the events that we've registered as a consumer for, as per the @Component
   * annotation on the class, specifically the ModelLoaded, ModelReloaded and BeforeStartupAction
   * events.
   *
   * @param event The OSGi event that invoked the event handler to run and decides which action we should
   *              follow in our conditional here.
   */
  override def handleEvent(event: Event): Unit = {
    // Topics other than the three matched below fall through to the empty case and are ignored.
    event.getTopic match {
      case ModelLoadedTopic =>
        handleModelLoadedEvent(event)

      case ModelReloadedTopic =>
        handleModelReloadedEvent(event)

      case RuntimeBeforeStartupActionTopic =>
        handleBeforeStartupActionEvent()

      case _ =>
    }
  }

  /**
   * Handle the ModelLoaded event by initializing the DravivoEntityInstanceFactory (allowing us to access entities in the Dravivo Runtime)
   * and by initializing the WorkflowsModel.
   */
  def handleModelLoadedEvent(event: Event): Unit = {
    // The factory depends only on the scheme manager. The model comes from the event's ModelStore
    // property, cast to ProjectModelStore, so a value of another type throws ClassCastException
    // here.
    _dravivoEntityInstanceFactory = new DravivoEntityInstanceFactory(component.schemeManager)
    _workflowModel = new WorkflowsModel(event.getProperty(ModelStore).asInstanceOf[ProjectModelStore])
  }

  /**
   * Precondition: ModelLoaded has already run. Otherwise `workflowModel` and
   * `dravivoEntityInstanceFactory` are null and engine initialization fails.
   */
  def handleBeforeStartupActionEvent(): Unit = {
    val logger = new DravivoLogger(core.getLogger(WorkflowComponent.LogNodeName))
    logger.info("Initializing Workflow Engine...")
    // Register workflow-specific Java Actions in the Actions Registry.
    TaskQueueActions.register(runtime.getActionRegistry, self)
    // The fields are assigned only after the build returns. If initialization throws, the previous
    // module and actions stay in place.
    val (syncResult, workflowsModule, workflowActions) = initializeWorkflowEngine(logger)
    _workflowsModule = workflowsModule
    _workflowActions = workflowActions
    logger.info("Workflow Engine is initialized.")
    // Runs after the assignments because actuateWorkflowsAfterDeployment reads the workflowsModule
    // getter, not the local value.
    actuateWorkflowsAfterDeployment(syncResult)
  }

  private def handleModelReloadedEvent(event: Event): Unit = {
    val logger = new DravivoLogger(core.getLogger(WorkflowComponent.LogNodeName))
    logger.info("Reinitializing Workflow Engine...")
    // Only the model is replaced on reload; the entity instance factory from model-loaded is kept.
    _workflowModel = new WorkflowsModel(event.getProperty(ModelStore).asInstanceOf[ProjectModelStore])
    val (syncResult, workflowsModule, workflowActions) = initializeWorkflowEngine(logger)
    _workflowsModule = workflowsModule
    _workflowActions = workflowActions
    logger.info("Workflow Engine is reinitialized.")
    actuateWorkflowsAfterDeployment(syncResult)
  }

  /**
   * Initializes the workflow engine by loading current workflow definitions from the model and syncing them with
   * definitions saved in the database.
   * @return the synchronization result, an instantiated WorkflowsModule with the latest definitions and configuration,
   *         and the matching WorkflowActions
   */
  private def initializeWorkflowEngine(logger: DravivoLogger) = {
    // Each handler is None when the model settings define none. The same Options go both to the
    // definition factory and to the module, so parsed definitions and the running module share one
    // default.
    val defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings] =
      workflowModel.settings.workflowOnStateChangeEvent.map(handler => MicroflowCallSettings(expressionParser, handler))
    val defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings] =
      workflowModel.settings.usertaskOnStateChangeEvent.map(handler => MicroflowCallSettings(expressionParser, handler))
    val workflowDefinitionFactory =
      createWorkflowDefinitionFactory(defaultWorkflowOnStateChangeHandler, defaultUserTaskOnStateChangeHandler)
    // One transaction manager and one repository per build. The sync below and the new module both
    // use them. The sync result supplies current, obsolete, upgraded, reintroduced and newly
    // obsolete definitions for the later steps.
    val transactionManager = new DravivoDatabaseTransactionManager(core, dravivoEntityInstanceFactory)
    val workflowRepository = DravivoWorkflowRepository.fromRuntimeCore(
      core,
      component.connectionBus,
      component.schemeManager,
      dravivoEntityInstanceFactory
    )

    // Parse workflow models to definitions ready for use in the workflows module and synchronize them with the stored definitions.
    val syncResult = WorkflowDefinitionDatabaseRepository.storeWorkflowDefinitions(
      transactionManager,
      workflowRepository,
      SprayJsonVersionedModelJsonSerialization,
      DravivoWorkflowContext.fromRuntimeContext(core.createSystemContext()),
      workflowModel.workflows.map(w => workflowDefinitionFactory.create(w, workflowModel.entityToID))
    )

    logger.debug(s"Number of active Workflow Definitions: ${syncResult.workflowDefinitions.length}.")
    // With two definitions the message reads "Active Workflow Definitions:\n - A (1)\n - B (2)"; with
    // none it reads "Active Workflow Definitions: none".
    logger.trace(
      Option
        .when(syncResult.workflowDefinitions.nonEmpty)(
          syncResult.workflowDefinitions
            .map(wd => s"${wd.qualifiedName} (${wd.id})")
            .mkString("Active Workflow Definitions:\n - ", "\n - ", "")
        )
        .getOrElse("Active Workflow Definitions: none")
    )

    // The module receives the same repository and transaction manager that the definition sync
    // just used.
    val workflowsModule = createWorkflowsModule(
      logger,
      workflowRepository,
      transactionManager,
      syncResult,
      defaultWorkflowOnStateChangeHandler,
      defaultUserTaskOnStateChangeHandler
    )

    // Built against the new module, so the actions always reflect the latest build.
    val workflowActions = new WorkflowActions(
      core,
      dravivoEntityInstanceFactory,
      workflowsModule,
      refreshUtility,
      webUI
    )

    (syncResult, workflowsModule, workflowActions)
  }

  private def createWorkflowsModule(
      logger: DravivoLogger,
      workflowRepository: WorkflowStorageRepository,
      transactionManager: DravivoDatabaseTransactionManager,
      syncResult: WorkflowDefinitionDatabaseRepository.WorkflowSynchronizationResult,
      defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings],
      defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]
  ): WorkflowsModule = {
    // One translator factory serves every translatable text below.
    val textTranslatorFactory = new TextTranslatorFactory(core)

    // The definition repository holds both the current and the obsolete definitions from the sync,
    // so instances of obsolete definitions can still be resolved.
    new WorkflowsModuleImpl(
      logger,
      configuration,
      DravivoBackend.fromRuntimeCore(core, component.connectionBus, component.schemeManager, workflowModel.settings.userEntity),
      workflowRepository,
      transactionManager,
      WorkflowDefinitionRepository(syncResult.workflowDefinitions, syncResult.obsoleteDefinitions),
      translatableTexts = TranslatableTexts(
        cantOpenWorkflowAdminPageWorkflowNotFound =
          textTranslatorFactory.translator(workflowModel.cantOpenWorkflowAdminPageWorkflowNotFound),
        cantOpenWorkflowAdminPagePageNotProvided =
          textTranslatorFactory.translator(workflowModel.cantOpenWorkflowAdminPagePageNotProvided),
        cantOpenWorkflowAdminPageDefinitionNotFound =
          textTranslatorFactory.translator(workflowModel.cantOpenWorkflowAdminPageDefinitionNotFound),
        cantOpenTaskAssignedToSomeoneElse = textTranslatorFactory.translator(workflowModel.cantOpenTaskAssignedToSomeoneElse),
        cantOpenTaskDoesNotExist = textTranslatorFactory.translator(workflowModel.cantOpenTaskDoesNotExist),
        cantCompleteTaskNotAssignedToYou = textTranslatorFactory.translator(workflowModel.cantCompleteTaskNotAssignedToYou),
        cantCompleteTaskGeneric = textTranslatorFactory.translator(workflowModel.cantCompleteTaskGeneric),
        adhocJumpToParallelSplitRemoved = textTranslatorFactory.translator(workflowModel.adhocJumpToParallelSplitRemoved),
        adhocJumpToParallelSplitBranchRemoved =
          textTranslatorFactory.translator(workflowModel.adhocJumpToParallelSplitBranchRemoved),
        adhocJumpToParallelSplitBranchAdded =
          textTranslatorFactory.translator(workflowModel.adhocJumpToParallelSplitBranchAdded),
        cantLockWorkflowDefinitionAlreadyLocked =
          textTranslatorFactory.translator(workflowModel.cantLockWorkflowDefinitionAlreadyLocked),
        cantUnlockWorkflowDefinitionNotLocked =
          textTranslatorFactory.translator(workflowModel.cantUnlockWorkflowDefinitionNotLocked),
        cantInstantiateWorkflowDefinitionLocked =
          textTranslatorFactory.translator(workflowModel.cantInstantiateWorkflowDefinitionLocked),
        cantInstantiateWorkflowSubWorkflowDefinitionLocked =
          textTranslatorFactory.translator(workflowModel.cantInstantiateWorkflowSubWorkflowDefinitionLocked),
        cantNotifyWorkflowWrongState = textTranslatorFactory.translator(workflowModel.cantNotifyWorkflowWrongState)
      ),
      defaultWorkflowOnStateChangeHandler,
      defaultUserTaskOnStateChangeHandler
    )
  }

  private def createWorkflowDefinitionFactory(
      defaultWorkflowOnStateChangeHandler: Option[MicroflowCallSettings],
      defaultUserTaskOnStateChangeHandler: Option[MicroflowCallSettings]
  ) = {
    // The constraint parser needs the entity instance factory, which is one more reason
    // model-loaded must precede any build.
    val conditionParser  = new DravivoConditionParser(expressionParser)
    val constraintParser = new DravivoUserConstraintParser(dravivoEntityInstanceFactory)
    // The user-task default handler goes to the activity factory, and the workflow default goes to
    // the outer factory.
    new WorkflowDefinitionFactory(
      new WorkflowActivityDefinitionFactory(
        templateParser = DravivoTemplateParser,
        expressionParser = expressionParser,
        userConstraintParser = constraintParser,
        conditionParser = conditionParser,
        defaultUserTaskOnStateChangeHandler = defaultUserTaskOnStateChangeHandler
      ),
      DravivoTemplateParser,
      expressionParser,
      defaultOnStateChangeHandler = defaultWorkflowOnStateChangeHandler
    )
  }

  private def actuateWorkflowsAfterDeployment(
      syncResult: WorkflowDefinitionDatabaseRepository.WorkflowSynchronizationResult
  ): Unit = {
    // All three groups are actuated inside one transaction opened with a fresh system context by
    // the module just built.
    workflowsModule.transactionManager
      .withTransaction(DravivoWorkflowContext.fromRuntimeContext(core.createSystemContext())) { transaction =>
        val storageRepository = workflowsModule.repositories.workflowStorageRepository
        // Upgraded and reintroduced use an empty suffix. Newly obsolete ones log "... definition
        // 'X' to mark them Incompatible." and pass logError = false to actuateWorkflowById.
        actuateInstances(transaction, storageRepository, syncResult.upgradedDefinitions, "upgraded", "upgraded to a new version", "")
        actuateInstances(transaction, storageRepository, syncResult.reintroducedDefinitions, "reintroduced", "reintroduced", "")
        actuateInstances(
          transaction,
          storageRepository,
          syncResult.newObsoleteDefinitions,
          "deleted",
          "marked obsolete",
          " to mark them Incompatible",
          logError = false
        )
      }
  }

  /**
   * Logs through the module's logger, so it requires workflowsModule to be set.
   */
  private def actuateInstances(
      transaction: Transaction,
      workflowRepository: WorkflowStorageRepository,
      definitions: Seq[IdentifiableDefinition],
      state: String,
      situation: String,
      action: String,
      logError: Boolean = true
  ): Unit = {
    // An empty sequence logs nothing. With two upgraded definitions the opening line reads
    // "Actuating workflow instances for 2 upgraded definitions...".
    if (definitions.nonEmpty) {
      workflowsModule.logger.info(s"Actuating workflow instances for ${definitions.size} $state definitions...")
      definitions.foreach { definition =>
        // The definition is interpolated through its toString.
        workflowsModule.logger.debug(s"Workflow '$definition' has been $situation.")
        val instanceIds =
          WorkflowEntity.queryInstanceIdsForDefinition(
            workflowRepository,
            transaction.transactionContext,
            definition.id
          )
        // Each instance id is actuated separately within the shared transaction, passing the
        // caller's logError flag.
        instanceIds.foreach(workflowsModule.backend.actuateWorkflowById(transaction, _, logError))
        // For definitions with 3 and 0 instances, only the first gets a summary line, reading
        // "Actuated execution of 3 workflows ...".
        if (instanceIds.nonEmpty) {
          workflowsModule.logger.info(
            s"Actuated execution of ${instanceIds.size} workflows for workflow definition '$definition'$action."
          )
        }
      }
    }
  }
}
