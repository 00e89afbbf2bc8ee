/*
 * Gives typed read and write access to a workflow task instance stored as a generic entity. Each
 * accessor passes a fixed attribute or association name to the wrapped instance. Model ids and
 * states are turned to and from text on every call. Outcome, outcome model id and end time come
 * back as Option, so a null value reads as None.
 */
package com.dravivo.workflows
package tasks.domainmodel

import java.util.{Date, UUID}

import com.dravivo.workflows.external.{EntityInstance, EntityId, EntityInstanceWrapper}

/**
 * Keeps no copy of any value, so each getter reads from entityInstance when called and sees the
 * latest set.
 */
class TaskEntity(val entityInstance: EntityInstance) extends EntityInstanceWrapper {

  def getOutcome =
    Option(entityInstance.getValue[String](TaskEntity.Attributes.Outcome))

  def setOutcome(outcome: String) =
    entityInstance.setValue(TaskEntity.Attributes.Outcome, outcome)

  def getOutcomeModelId =
    // A null value becomes None before parsing, but a stored string that is not a valid UUID makes
    // UUID.fromString throw IllegalArgumentException.
    Option(entityInstance.getValue[String](TaskEntity.Attributes.OutcomeModelId)).map(UUID.fromString)

  def setOutcomeModelId(id: UUID) =
    entityInstance.setValue(TaskEntity.Attributes.OutcomeModelId, id.toString)

  def getWorkflowId =
    entityInstance.getValue[EntityId](TaskEntity.Associations.Workflow)

  def setWorkflowId(entityId: EntityId) =
    entityInstance.setValue(TaskEntity.Associations.Workflow, entityId)

  def getTaskDefinitionId =
    entityInstance.getValue[EntityId](TaskEntity.Associations.TaskDefinition)

  def setTaskDefinitionId(entityId: EntityId) =
    entityInstance.setValue(TaskEntity.Associations.TaskDefinition, entityId)

  def getStartTime =
    entityInstance.getValue[Date](TaskEntity.Attributes.StartTime)

  def setStartTime(date: Date) =
    entityInstance.setValue(TaskEntity.Attributes.StartTime, date)

  def getEndTime =
    Option(entityInstance.getValue[Date](TaskEntity.Attributes.EndTime))

  def setEndTime(date: Date) =
    entityInstance.setValue(TaskEntity.Attributes.EndTime, date)

  def getReason =
    entityInstance.getValue[String](TaskEntity.Attributes.Reason)

  def setReason(reason: String) =
    entityInstance.setValue(TaskEntity.Attributes.Reason, reason)

  def getState =
    // withName throws NoSuchElementException when the stored text matches no TaskState name
    // exactly, for example a lower-case "completed".
    TaskEntity.TaskState.withName(entityInstance.getValue[String](TaskEntity.Attributes.State))

  def setState(state: TaskEntity.TaskState.Value) =
    entityInstance.setValue(TaskEntity.Attributes.State, state.toString)

}

object TaskEntity {

  val Entity = "System.WorkflowTaskInstance"

  private object Attributes {
    val Outcome = "Outcome"
    val OutcomeModelId = "OutcomeModelGUID"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val Reason = "Reason"
    val State = "State"
  }

  private object Associations {
    val Workflow = "System.TaskInstance_WorkflowInstance"
    val TaskDefinition = "System.TaskInstance_TaskDefinition"
  }

  /**
   * Each value's name equals its identifier, and setState stores that name, so any state written
   * here reads back unchanged.
   */
  object TaskState extends Enumeration {
    type TaskState = Value
    val Initialized = Value("Initialized")
    val Targeted = Value("Targeted")
    val Starting = Value("Starting")
    val InProgress = Value("InProgress")
    val Completed = Value("Completed")
    val Aborted = Value("Aborted")
    val Failed = Value("Failed")
  }

}
