/*
 * Exposes an internal activity-details record through the public WorkflowActivityDetails
 * interface, reading the id and caption straight from the wrapped activity and converting its
 * stored type name into a WorkflowActivityType with getActivityType from PublicApiUtils.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import java.util

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.workflows.external.actions.ActivityDetails
import com.dravivo.workflows.{WorkflowActivityDetails, WorkflowActivityType}

case class WorkflowActivityDetailsAdapter(private val activityDetails: ActivityDetails)(implicit val context: IContext) extends WorkflowActivityDetails with PublicApiUtils {

  override def getId(): util.UUID = activityDetails.activity.modelID

  override def getCaption(): String = activityDetails.activity.caption

  override def getType(): WorkflowActivityType = getActivityType(activityDetails.activity.typeName)
}
