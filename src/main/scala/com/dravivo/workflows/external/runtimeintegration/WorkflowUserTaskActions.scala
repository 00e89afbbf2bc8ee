/*
 * Connects the runtime's task objects to the workflow user task service. Each public method makes
 * a sudo clone of the caller's context, wraps the given object as a UserTask entity through the
 * entity instance factory, and builds a workflow execution context from that clone. Completing a
 * task needs a named user and afterwards refreshes the task object in the client. Opening a task
 * loads it and may assign it, evaluates the page parameters against the workflow's variables, and
 * queues an OpenFormFeedback for the configured page. The services come from abstract members that
 * the implementing class supplies.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.shared.util.StringUtils.substringAfterLast
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.internal.WorkflowsModule
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.tasks.UserTask
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity
import com.dravivo.workflows.external.{EntityId, EntityInstance, ExecutionContext}
import com.dravivo.workflows.instance.{Workflow, WorkflowVariableMap}
import com.dravivo.workflows.external.runtimeintegration.microflow.RefreshUtility

trait WorkflowUserTaskActions {
  protected def dravivoEntityInstanceFactory:DravivoEntityInstanceFactory
  protected def workflowsModule:WorkflowsModule
  protected def core: ICore
  protected def refreshUtility: RefreshUtility
  protected def webUI: WebUI

  def setUserTaskOutcome(executionContext: IContext, taskObject: IDravivoObject, outcome: String): Either[String, Unit] = {

    val sudoContext = executionContext.createSudoClone()
    val task: UserTask = UserTask(new UserTaskEntity(dravivoEntityInstanceFactory.fromDravivoObject(sudoContext, taskObject)))

    val context = DravivoWorkflowContext.fromRuntimeContext(sudoContext)

    // System and anonymous sessions are rejected before any outcome is recorded, and this throws
    // rather than returning a Left.
    if (sudoContext.getSession.isSystemSession || sudoContext.getSession.getUser(sudoContext).isAnonymous) {
      throw new DravivoRuntimeException("A user task can only be completed by a named user.")
    }

    // The user id comes from the original context's session, not from the sudo clone, so the
    // outcome is credited to the calling user.
    val userId = DravivoEntityId.fromDravivoIdentifier(executionContext.getSession.getUserId)

    val completedOutcome =  workflowsModule.userTaskService.setOutcome(context, task, outcome, userId)
    // The refresh runs whether setOutcome returned a Left or a Right, and that Either is returned
    // unchanged.
    refreshUtility.refreshClassInClient(sudoContext, taskObject)
    completedOutcome
  }

  def openUserTask(clientContext: ClientContext, taskObject: IDravivoObject, assignOnOpen: Boolean, openWhenAssigned: Boolean): Either[String, Unit] = {

    val sudoClientContext = clientContext.createSudoClone
    val userId = DravivoEntityId.fromDravivoIdentifier(sudoClientContext.getCurrentUserObject.getId)

    val originalUserTask = UserTask(new UserTaskEntity(dravivoEntityInstanceFactory.fromDravivoObject(sudoClientContext, taskObject)))

    val context = DravivoWorkflowContext.fromRuntimeContext(sudoClientContext)
    // On a Left the map is skipped, so the error string is returned and no feedback is added. Both
    // flags are passed through unchanged.
    workflowsModule.userTaskService.loadAndAssignWorkflowTask(context, originalUserTask, userId, assignOnOpen, openWhenAssigned)
      .map {
        case (workflow, taskDefinition) =>

          val pageParameters = determinePageParameters(context, workflow, taskDefinition, originalUserTask)

          // A missing page throws instead of producing a Left, even though the task may already
          // have been assigned.
          val page = webUI.getPageByName(taskDefinition.page.name).getOrElse {
            throw new DravivoRuntimeException(s"No page named '${taskDefinition.page.name}'")
          }

          // The feedback goes to the original client context, not the sudo clone. The popup size
          // and resizability are copied from the page.
          clientContext.addFeedback(new OpenFormFeedback(
            core, ActionUtil.getPagePath(core.getConfiguration, taskDefinition.page.name), PageLocationFormTarget.toFormTarget(taskDefinition.page.location),
            pageParameters, popupWidth = Some(page.getPopupWidth), popupHeight = Some(page.getPopupHeight), popupResizable = Some(page.getPopupResizable)
          ))
      }
  }

  def getUserTask(context: IContext, taskObject: IDravivoObject): UserTask = {
    // just map the Dravivo object to a UserTask object
    val sudoContext = context.createSudoClone()

    UserTask(new UserTaskEntity(dravivoEntityInstanceFactory.fromDravivoObject(sudoContext, taskObject)))
  }

  def getWorkflowFromUserTask (context: IContext, taskObject: IDravivoObject) : IDravivoObject = {
    val sudoContext = context.createSudoClone()

    val userTaskEntity =new UserTaskEntity(dravivoEntityInstanceFactory.fromDravivoObject(sudoContext, taskObject))
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(sudoContext)
    // The task's workflow id is looked up and the entity is turned back into a runtime object. A
    // Left becomes an exception that carries the error text.
    workflowsModule.repositories.workflowRepository.getWorkflow(executionContext, userTaskEntity.getWorkflowId).map(
      wf => dravivoEntityInstanceFactory.getDravivoObject(wf.entityInstance)
    ).rightOrElse(
      error => throw new DravivoRuntimeException(s"Failed to retrieve workflow with error: $error")
    )
  }

  /**
   * Returns page parameter names, trimmed and prefixed with a dollar sign, mapped to object
   * identifiers wrapped in Some.
   */
  private def determinePageParameters(sudoExecutionContext: ExecutionContext, workflow: Workflow, taskDefinition: com.dravivo.workflows.definition.activities.UserTaskActivityDefinition, originalUserTask: UserTask): Map[String, Some[IDravivoIdentifier]] = {
    val variableMap = WorkflowVariableMap.createUserTaskMap(workflow, originalUserTask)

    // Without declared parameters, the page gets the user task itself
    val pageParameters = if (taskDefinition.page.parameters.isEmpty) {
      List(
        s"${taskDefinition.page.name}.pageParameter" -> DravivoEntityId.getDravivoIdentifier(originalUserTask.id)
      )
    } else {
      taskDefinition.page.parameters.map {
        parameter =>
          // An entity instance gives its id and an entity id is used as is. Any other value, such
          // as a string or a number, throws.
          parameter.expression.evaluate[Any](sudoExecutionContext, variableMap) match {
            case entityInstance: EntityInstance =>
              parameter.name -> DravivoEntityId.getDravivoIdentifier(entityInstance.id)

            case entityId: EntityId =>
              parameter.name -> DravivoEntityId.getDravivoIdentifier(entityId)

            case other =>
              throw new DravivoRuntimeException(s"Unsupported page parameter type for parameter ${parameter.name}: $other")
          }
      }
    }

    // Each key keeps only the text after its last dot and gains a dollar prefix. For example, the
    // default key "Tasks.ReviewPage.pageParameter" becomes "$pageParameter". If two keys trim to
    // the same name, toMap keeps the last one.
    pageParameters.map {
      case (k: String, v) =>
        s"$$${substringAfterLast(k, ".")}" -> Some(v)
    }.toMap
  }

}
