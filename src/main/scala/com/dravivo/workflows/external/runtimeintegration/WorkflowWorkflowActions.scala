/*
 * Exposes workflow actions to the runtime: starting a workflow from a committed object, opening
 * its admin page in the client, and reading or replacing its context data object. Each action
 * turns runtime objects into engine entity instances through the factory, often under a sudo clone
 * of the caller's context. It then hands off to the workflows module's controller, repositories,
 * transaction manager or backend. A Left from the engine is thrown as an exception, except in
 * openWorkflow, which returns the translated message as a Left.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows._
import com.dravivo.workflows.definition.Page
import com.dravivo.workflows.definition.PageParameter
import com.dravivo.workflows.engine.WorkflowController
import com.dravivo.workflows.external.runtimeintegration.microflow.RefreshUtility
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.internal.WorkflowsModule

import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.WebUI

trait WorkflowWorkflowActions {
  protected def dravivoEntityInstanceFactory: DravivoEntityInstanceFactory
  protected def workflowsModule: WorkflowsModule
  protected def core: ICore
  protected def refreshUtility: RefreshUtility
  protected def webUI: WebUI

  /**
   * Resolved from the module on every use rather than cached.
   */
  private def controller: WorkflowController = workflowsModule.controller

  def callWorkflow(executionContext: IContext,
                   workflowName: String,
                   workflowParameterObject: IDravivoObject
                  ): IDravivoObject = {
    // Objects in any state other than NORMAL are logged and rejected before any conversion or
    // engine call.
    if (workflowParameterObject.getState != IDravivoObject.ObjectState.NORMAL) {
      workflowsModule.logger.error("Only committed persistent objects can be used to start a workflow")
      throw new DravivoRuntimeException("Only committed persistent objects can be used to start a workflow")
    }

    val workflowParameter =
      dravivoEntityInstanceFactory.fromDravivoObject(executionContext, workflowParameterObject)

    // The instance is created under a sudo clone of the caller's context. A Left from the
    // controller becomes a UserException of category Custom carrying the engine's message.
    val sudoContext = executionContext.createSudoClone()
    val context = DravivoWorkflowContext.fromRuntimeContext(sudoContext)
    val workflow =
      controller
        .instantiateWorkflow(context, workflowName, workflowParameter)
          .rightOrElse(errorMsg => throw new UserException(ExceptionCategory.Custom, errorMsg))

    // The caller receives the runtime object of the new workflow's entity instance.
    dravivoEntityInstanceFactory.getDravivoObject(
      workflow.entityInstance)
  }

  /**
   * Page choice: the definition model's admin page wins over fallbackPage. If the definition is
   * missing but a description exists, only fallbackPage can be used. Left(None) throws. Right only
   * means the open-page feedback was queued.
   */
  def openWorkflow(executionContext: ClientContext, workflowObject: IDravivoObject, fallbackPage: Option[Page] = None): Either[String, Unit] = {
    val sudoContext = executionContext.createSudoClone()
    val workflow = new WorkflowEntity(dravivoEntityInstanceFactory
      .fromDravivoObject(sudoContext, workflowObject))

    // Error texts are translated with the caller's own context, not the sudo clone used to read
    // the workflow entity.
    val context = DravivoWorkflowContext.fromRuntimeContext(executionContext)
    workflowsModule.repositories.workflowDefinitionRepository.getWorkflowDefinition(workflow.getDefinitionId) match {
      case Right(definition) =>
        definition.currentModel.adminPage.orElse(fallbackPage) match {
          case Some(adminPage) =>
            openPageForWorkflow(executionContext, workflow, adminPage)
            Right()
          case _ => Left(workflowsModule.translatableTexts.cantOpenWorkflowAdminPagePageNotProvided.translate(context))
        }
      case Left(Some(description)) => fallbackPage match {
        case Some(adminPage) =>
          openPageForWorkflow(executionContext, workflow, adminPage)
          Right()
        case _ => Left(workflowsModule.translatableTexts.cantOpenWorkflowAdminPageDefinitionNotFound.translate(
          context,
          description.title,
          description.name))
      }
      case Left(None) => throw new DravivoRuntimeException("Cannot open workflow page since the workflow definition is not found.")
    }
  }

  /**
   * The page is not opened here; an OpenFormFeedback is added to the client context and nothing is
   * returned.
   */
  private def openPageForWorkflow(executionContext: ClientContext, workflow: WorkflowEntity, adminPage: Page){
    // Parameter expressions can refer to the workflow id and the context object id, which is null
    // when the workflow has none.
    val variableMap = VariableMap(
      instance.WorkflowVariableMap.WorkflowVariableName -> workflow.getId,
      instance.WorkflowVariableMap.ContextVariableName -> workflow.getContextObjectId.orNull)
    val context = DravivoWorkflowContext.fromRuntimeContext(executionContext)
    val pageParameters = {
      (if (adminPage.parameters.isEmpty) {
        // Without declared parameters the workflow is passed as "<page name>.pageParameter"
        List(
          adminPage.name + ".pageParameter" -> DravivoEntityId.getDravivoIdentifier(workflow.getId)
        )
      } else {
        // Every declared parameter must evaluate to an EntityId; any other result, null included,
        // throws and names the parameter.
        adminPage.parameters.map {
          p: PageParameter =>
            val pValue = p.expression.evaluate[Any](context, variableMap) match {
              case entityId: EntityId => DravivoEntityId.getDravivoIdentifier(entityId)
              case x => throw new DravivoRuntimeException(s"Unsupported page parameter type for parameter ${p.name}: ${x}")
            }
            p.name -> pValue
        }
      }).map {
        // Keys keep only the text after their last dot, prefixed with '$', so
        // "Orders.pageParameter" becomes "$pageParameter". If two keys reduce to the same name,
        // toMap keeps the later one.
        case (k, v) => ('$' + StringUtils.substringAfterLast(k, ".")) -> Some(v)
      }.toMap
    }

    // The page is looked up only to copy its popup width, height and resizable flag into the
    // feedback; an unknown name throws.
    val page = webUI.getPageByName(adminPage.name).getOrElse(throw new DravivoRuntimeException(s"No page named '${adminPage.name}'"))

    executionContext.addFeedback(new OpenFormFeedback(
      core,
      ActionUtil.getPagePath(core.getConfiguration, adminPage.name),
      PageLocationFormTarget.toFormTarget(adminPage.location),
      pageParameters,
      popupWidth = Some(page.getPopupWidth), popupHeight = Some(page.getPopupHeight), popupResizable = Some(page.getPopupResizable)))
  }

  def getWorkflowData(
                       executionContext: IContext,
                       workflowObject: IDravivoObject
                     ): IDravivoObject = {
    // The workflow is read under a sudo clone, but the data object is retrieved with the caller's
    // context.
    val workflow = new WorkflowEntity(dravivoEntityInstanceFactory
      .fromDravivoObject(executionContext.createSudoClone(), workflowObject))

    (for {
      // A workflow without a context object id and a retrieveId result of null both end in the
      // same "not found" exception.
      contextObjectId <- workflow.getContextObjectId.map(DravivoEntityId.getDravivoIdentifier)
      contextObject <- Option(core.retrieveId(executionContext, contextObjectId))
    } yield contextObject).toRight("Workflow data object not found.") match {
      case Right(iDravivoObject) => iDravivoObject
      case Left(message) => throw new DravivoRuntimeException(s"Cannot get workflow data: $message")
    }
  }

  def setWorkflowData(
                       context: IContext,
                       workflowObject: IDravivoObject,
                       contextObject: IDravivoObject
                     ): Unit = {
    // A null data object fails here with IllegalArgumentException, before any conversion or
    // transaction.
    require(contextObject != null, "Workflow parameter context object cannot be null")

    val sudoContext = context.createSudoClone()
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(sudoContext)

    // The workflow and new data object are converted with the caller's context; only the
    // transaction runs on the sudo clone.
    val workflow = getWorkflowFromObject(context, workflowObject)
    val maybeContextObject =
      Some(dravivoEntityInstanceFactory.fromDravivoObject(context, contextObject))

    // Persisting and actuating share one transaction, and the copy changes only the context
    // object.
    workflowsModule.transactionManager.withTransaction(executionContext)(transaction => {
      val newWorkflow = workflow.copy(
        maybeContextObject = maybeContextObject
      )

      workflowsModule.repositories.workflowRepository.persistWorkflow(transaction, newWorkflow)

      workflowsModule.backend.actuateWorkflow(transaction, newWorkflow)
    })
  }

  def getWorkflowFromObject(
      context: IContext,
      workflowObject: IDravivoObject): Workflow = {
    // The object becomes an entity instance and then an engine Workflow; a repository Left is
    // thrown as DravivoRuntimeException.
    val workflowEntity = new WorkflowEntity(dravivoEntityInstanceFactory
      .fromDravivoObject(context, workflowObject))

    workflowsModule.repositories.workflowRepository.toWorkflow(
      DravivoWorkflowContext.fromRuntimeContext(context), workflowEntity
    ).rightOrElse(error => throw new DravivoRuntimeException(error))
  }

}
