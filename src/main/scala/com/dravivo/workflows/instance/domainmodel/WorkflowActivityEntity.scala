/*
 * Gives typed access to a generic EntityInstance whose entity type is "System.WorkflowActivity".
 * Each getter and setter pair reads or writes one named attribute or association on the wrapped
 * instance, converting between the stored form and Scala types. GUIDs are stored as strings, the
 * state as its enumeration name, and optional fields map null to None and None back to null. The
 * companion object loads the activities linked to a workflow and holds the key names that the
 * accessors use.
 */
package com.dravivo.workflows.instance.domainmodel

import java.util.{Date, UUID}

import com.dravivo.workflows.external._

case class WorkflowActivityEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {

  // Construction throws IllegalArgumentException for any other entity type, so every accessor
  // below can rely on these attribute and association keys.
  require(entityInstance.entityType == WorkflowActivityEntity.Entity)

  /**
   * The GUID is stored as text, and UUID.fromString throws IllegalArgumentException if the stored
   * string is malformed.
   */
  def getModelId: UUID = UUID.fromString(entityInstance.getValue[String](WorkflowActivityEntity.Attributes.ModelId))

  def setModelId(id: UUID) = entityInstance.setValue(WorkflowActivityEntity.Attributes.ModelId, id.toString)

  def getActivityId: UUID = UUID.fromString(entityInstance.getValue[String](WorkflowActivityEntity.Attributes.ActivityId))

  def setActivityId(id: UUID) = entityInstance.setValue(WorkflowActivityEntity.Attributes.ActivityId, id.toString)

  def getCaption: String = entityInstance.getValue[String](WorkflowActivityEntity.Attributes.Caption)

  def setCaption(caption: String) = entityInstance.setValue(WorkflowActivityEntity.Attributes.Caption, caption)

  /**
   * withName turns the stored name back into an ActivityState, and it throws
   * NoSuchElementException if the text matches none of the six value names.
   */
  def getState = WorkflowActivityEntity.ActivityState
    .withName(entityInstance.getValue[String](WorkflowActivityEntity.Attributes.EngineState))

  /**
   * state.toString gives the name passed to Value, for example Finished becomes "Finished", so
   * getState reads back the same value.
   */
  def setState(state: WorkflowActivityEntity.ActivityState.ActivityState) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.EngineState, state.toString)

  def getWorkflowId: EntityId =
    entityInstance.getValue[EntityId](WorkflowActivityEntity.Associations.Workflow)

  def setWorkflowId(workflowId: EntityId) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.Workflow, workflowId)

  def getSubWorkflowId: EntityId =
    entityInstance.getValue[EntityId](WorkflowActivityEntity.Associations.SubWorkflow)

  def setSubWorkflowId(subWorkflowId: EntityId) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.SubWorkflow, subWorkflowId)

  def getVersionId: EntityId =
    entityInstance.getValue[EntityId](WorkflowActivityEntity.Associations.Version)

  def setVersionId(versionId: EntityId) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.Version, versionId)

  /**
   * This association can hold several predecessor activities, so the ids come back as a list.
   */
  def getPreviousIds: List[EntityId] =
    entityInstance.getValue[List[EntityId]](WorkflowActivityEntity.Associations.Previous)

  def setPreviousIds(previousIds: List[EntityId]) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.Previous, previousIds)

  def getUserTaskId: EntityId =
    entityInstance.getValue[EntityId](WorkflowActivityEntity.Associations.WorkflowUserTask)

  def setUserTaskId(taskId: EntityId) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.WorkflowUserTask, taskId)

  def getStartTime: Date =
    entityInstance.getValue[Date](WorkflowActivityEntity.Attributes.StartTime)

  def setStartTime(date: Date) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.StartTime, date)

  def getEndTime: Date =
    entityInstance.getValue[Date](WorkflowActivityEntity.Attributes.EndTime)

  def setEndTime(date: Date) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.EndTime, date)

  def getError: String =
    entityInstance.getValue[String](WorkflowActivityEntity.Attributes.Error)

  def setError(error: String) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.Error, error)

  /**
   * Unlike getModelId, a missing (null) value gives None instead of failing, but a present string
   * is still parsed and can throw if it is malformed.
   */
  def getOutcomeId: Option[UUID] =
    Option(entityInstance.getValue[String](WorkflowActivityEntity.Attributes.OutcomeId)).map(s => UUID.fromString(s))

  /**
   * None is written as null, which getOutcomeId then reads back as None.
   */
  def setOutcomeId(outcome: Option[UUID]) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.OutcomeId, outcome.map(_.toString).orNull)

  def getOutcome: Option[String] =
    Option(entityInstance.getValue[String](WorkflowActivityEntity.Attributes.Outcome))

  def setOutcome(outcome: Option[String]) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.Outcome, outcome.orNull)

  /**
   * Option(...) turns a null association into None, so an activity with no actor is not an error.
   */
  def getActor: Option[EntityId] =
    Option(entityInstance.getValue[EntityId](WorkflowActivityEntity.Associations.TaskActor))

  def setActor(user: Option[EntityId]) =
    entityInstance.setValue(WorkflowActivityEntity.Associations.TaskActor, user.orNull)

  def getActionTime: Option[Date] =
    Option(entityInstance.getValue[Date](WorkflowActivityEntity.Attributes.ActionTime))

  def setActionTime(time: Option[Date]) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.ActionTime, time.orNull)

  def isMigrationActivity: Boolean =
    entityInstance.getValue[Boolean](WorkflowActivityEntity.Attributes.IsMigrationActivity)

  def setIsMigrationActivity(isMigration: Boolean) =
    entityInstance.setValue(WorkflowActivityEntity.Attributes.IsMigrationActivity, isMigration)
}

object WorkflowActivityEntity {

  /**
   * Fetches the entities that the repository returns for the Workflow association of the given
   * workflow and wraps each one. A result of another entity type fails the constructor's require.
   */
  def read(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext,
           workflowEntity: WorkflowEntity): List[WorkflowActivityEntity] = {
    workflowStorageRepository.retrieveByPath(context,
      workflowEntity.entityInstance, WorkflowActivityEntity.Associations.Workflow).map(WorkflowActivityEntity(_))
  }

  /**
   * Compared against entityType when the constructor runs.
   */
  val Entity = "System.WorkflowActivity"

  /**
   * These are storage attribute keys, so renaming one changes which stored field is read and
   * written.
   */
  private object Attributes {
    val ModelId = "ModelGUID"
    val ActivityId = "ActivityGUID"
    val Caption = "Caption"
    val EngineState = "State"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val Error = "Error"
    val Outcome = "Outcome"
    val OutcomeId = "OutcomeModelGUID"
    val ActionTime = "ActionTime"

    val IsMigrationActivity = "IsMigrationActivity"
  }

  /**
   * These are association names used the same way as attribute keys with getValue and setValue.
   */
  private object Associations {
    val Workflow = "System.WorkflowActivity_Workflow"
    val WorkflowUserTask = "System.WorkflowActivity_WorkflowUserTask"
    val TaskActor = "System.WorkflowActivity_TaskActor"
    val Version = "System.WorkflowActivity_WorkflowVersion"
    val Previous = "System.WorkflowActivity_PreviousActivity"
    val SubWorkflow = "System.WorkflowActivity_SubWorkflow"
  }

  /**
   * The string given to each Value is exactly what setState persists under the State attribute.
   * Renaming one would make stored rows with the old name unreadable by getState.
   */
  object ActivityState extends Enumeration {
    type ActivityState = Value

    val Started = Value("Started")
    val Suspended = Value("Suspended")
    val Finished = Value("Finished")
    val Replaced = Value("Replaced")
    val Aborted = Value("Aborted")
    val Failed = Value("Failed")
  }

}
