/*
 * Exposes one activity of a workflow instance through the public WorkflowActivity interface. The
 * activity type is looked up in the version of the workflow definition. Linked user tasks and
 * sub-workflows are fetched by id through the core component and wrapped in adapters. Notification
 * is sent only for activities defined as waiting for a notification.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.definition.activities.WaitForNotificationActivityDefinition
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.external.runtimeintegration.DravivoEntityId.getDravivoIdentifier
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.{UserTask, WorkflowActivity, WorkflowActivityType}

import java.util.Optional
import scala.jdk.OptionConverters.RichOption

case class WorkflowActivityAdapter(private val workflow: Workflow, private val workflowActivity: com.dravivo.workflows.instance.WorkflowActivity)
                                  (implicit context: IContext, workflowComponent: WorkflowComponent) extends WorkflowActivity with PublicApiUtils {
  override def getCaption(): String = workflowActivity.entityWrapper.getCaption

  override def getType(): WorkflowActivityType = {
    // The versioned activity is found by this activity's versionId and definitionId, and its
    // typeName is then mapped to the public type.
    val versionActivity = workflow.definition.version.getActivityInVersion(workflowActivity.versionId, workflowActivity.definitionId)
    getActivityType(versionActivity.typeName)
  }

  override def getUserTask(): Optional[_ <: UserTask] =
    // An empty userTaskId gives an empty Optional; otherwise the id is converted, retrieved
    // through core, wrapped and turned into a Java Optional.
    workflowActivity.userTaskId
      .map(getDravivoIdentifier)
      .map(workflowComponent.core.retrieveId(context, _))
      .map(UserTaskAdapter(_))
      .toJava

  override def getSubWorkflow(): Optional[_ <: com.dravivo.workflows.Workflow] =
    // This follows the same chain as getUserTask, using the sub-workflow id.
    workflowActivity.subWorkflowId
      .map(getDravivoIdentifier)
      .map(workflowComponent.core.retrieveId(context, _))
      .map(new WorkflowAdapter(_))
      .toJava

  override def notifyActivity(): Boolean = workflowActivity.definition match {
    case waitForNotificationActivityDefinition: WaitForNotificationActivityDefinition =>
      // The notification key joins the definition's qualified name and the activity name with a
      // dot, so qualified name Q and activity W give "Q.W". The method returns the Boolean from
      // notifyWorkflow.
      workflowComponent.workflowActions.notifyWorkflow(context, workflowComponent.dravivoEntityInstanceFactory.getDravivoObject(workflow.entityInstance),
        workflow.definition.qualifiedName + "." + waitForNotificationActivityDefinition.name)
    // Any other activity definition throws, and the message names the type from getType.
    case _ => throw new DravivoRuntimeException(s"Activity type ${getType()} can't be notified!")
  }
}
