/*
 * Gives typed read and write access to a workflow activity record that is held in a generic
 * EntityInstance, whose values are looked up by string keys. The companion object holds the entity
 * type name, the attribute and association keys, and the four activity states. Each getter and
 * setter of the case class reads or writes one key on the wrapped instance. Nothing is cached
 * here, so every value comes from the instance and every write lands on it.
 */
package com.dravivo.workflows.instance.domainmodel

import java.util.{Date, UUID}

import com.dravivo.workflows.external.{EntityId, EntityInstance}
import com.dravivo.workflows.instance.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState.ActivityInstanceState

object WorkflowActivityInstanceEntity {
  val Entity: String = "System.WorkflowActivity"

  /**
   * Keys under which values are stored on the instance. "State" is exposed as EngineState.
   */
  private object Attributes {
    val ModelId = "ModelGUID"
    val Caption = "Caption"
    val EngineState = "State"
    val Index = "Index"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val Error = "Error"
  }

  private object Associations {
    val Workflow = "System.WorkflowActivity_Workflow"
    val WorkflowTask = "System.WorkflowActivity_WorkflowTask"
  }

  /**
   * States are stored as their names. setState writes toString, which gives "Finished" for
   * Finished, and getState turns it back into the value with withName.
   */
  object ActivityInstanceState extends Enumeration {
    type ActivityInstanceState = Value
    val Started: ActivityInstanceState = Value("Started")
    val Suspended: ActivityInstanceState = Value("Suspended")
    val Finished: ActivityInstanceState = Value("Finished")
    val Aborted: ActivityInstanceState = Value("Aborted")
  }
}

case class WorkflowActivityInstanceEntity(entityInstance: EntityInstance) {
  // Building the case class over any other entity type fails at once with an
  // IllegalArgumentException from require.
  require(entityInstance.entityType == WorkflowActivityInstanceEntity.Entity)

  def getId: EntityId = entityInstance.id

  /**
   * The id is stored as text, so a malformed stored value makes UUID.fromString throw
   * IllegalArgumentException.
   */
  def getModelId: UUID = UUID.fromString(entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.ModelId))

  def setModelId(id: UUID): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.ModelId, id.toString)

  def getCaption: String = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Caption)

  def setCaption(caption: String): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Caption, caption)

  /**
   * withName throws NoSuchElementException if the stored text matches none of the four names
   * exactly. For example, "started" in lower case fails.
   */
  def getState: ActivityInstanceState = WorkflowActivityInstanceEntity.ActivityInstanceState.withName(entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.EngineState))

  def setState(state: ActivityInstanceState): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.EngineState, state.toString)

  /**
   * Associations use the same getValue and setValue calls as plain attributes, keyed by the
   * association name.
   */
  def getWorkflowId: EntityId = entityInstance.getValue(WorkflowActivityInstanceEntity.Associations.Workflow)

  def setWorkflowId(workflowId: EntityId): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Associations.Workflow, workflowId)

  def getTaskId: EntityId = entityInstance.getValue(WorkflowActivityInstanceEntity.Associations.WorkflowTask)

  def setTaskId(taskId: EntityId): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Associations.WorkflowTask, taskId)

  def getIndex: Int = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Index)

  def setIndex(index: Int): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Index, index)

  def getStartTime: Date = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.StartTime)

  def setStartTime(date: Date): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.StartTime, date)

  def getEndTime: Date = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.EndTime)

  def setEndTime(date: Date): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.EndTime, date)

  def getError: String = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Error)

  def setError(error: String): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Error, error)
}
