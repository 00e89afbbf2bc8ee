/*
 * Reads a user task from one named microflow variable, rebuilds it as a UserTaskInstance tied to
 * its stored entity, and passes it to UserTaskService.setOutcome with the outcome string fixed at
 * construction.
 */
package com.dravivo.workflows.external.microflow.actions

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.workflows.external.runtimeintegration.{DravivoEntityInstance, DravivoWorkflowContext}
import com.dravivo.workflows.usertask.domainmodel.UserTaskEntity
import com.dravivo.workflows.usertask.{UserTaskInstance, UserTaskService}

import scala.collection.JavaConverters._

class SetUserTaskOutcomeAction(userTaskService: UserTaskService, userTaskVariableName: String, outcome: String) extends MicroflowAction {

  override def getName: String = "SetUserTaskOutcome"

  /**
   * Declares the only variable that execute reads, so the engine knows which input this action
   * needs.
   */
  override def getInputVariableNames: java.util.Set[String] = Set(userTaskVariableName).asJava

  override def execute(microflow: Microflow): Unit = {
    // Turns the variable value into an object, wraps it as an entity bound to the microflow
    // context, then copies its fields into a UserTaskInstance that keeps the entity for later
    // persisting.
    val userTask = UserTaskInstance(new UserTaskEntity(DravivoEntityInstance.fromDravivoObject(microflow.getContext)(MicroflowUtil.translateVariableValueToObj(microflow.getVariable(userTaskVariableName)))))
    val context = DravivoWorkflowContext.fromRuntimeContext(microflow.getContext)

    userTaskService.setOutcome(context, userTask, outcome)
  }

}
