package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._

object WorkflowAccessUtil {
  /**
   * A user may start a workflow when one of the user's roles is among the roles that the
   * workflow's model allows. An unknown workflow allows nobody.
   */
  def canExecute(workflowComponent: WorkflowComponent, clientContext: ClientContext, workflowName: String): Boolean = {
    val userRoles = clientContext.getSession.getUser(clientContext).getUserRoleNames.asScala
    workflowComponent.workflowModel.workflows.find(_.qualifiedName == workflowName).exists(_.allowedModuleRoles.exists(userRoles.contains))
  }
}
