/*
 * Wraps a generic repository entity instance of type "System.Workflow" in typed getters and
 * setters, and adds companion lookups that load one workflow by id or find workflow ids by their
 * definition. The companion's Attributes and Associations objects hold the keys that both the
 * queries and the accessors use. Enumeration values are stored as their string names and parsed
 * back with withName, so stored strings must match a value name exactly. Optional fields are read
 * through Option, so a null raw value comes back as None.
 */
package com.dravivo.workflows.instance.domainmodel

import java.util.Date

import com.dravivo.workflows.external.RepositoryExpression.{In, StringValue, Equals, Primitive}
import com.dravivo.workflows.external._

object WorkflowEntity {

  /**
   * Type name checked by the constructor's require and used as the entity to search in the id
   * queries.
   */
  val Entity = "System.Workflow"

  object Attributes {
    val Name = "Name"
    val Description = "Description"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val DueDate = "DueDate"
    /**
     * The key is "State", not "EngineState"; it holds a WorkflowState name string.
     */
    val EngineState = "State"
    val ProcessingState = "ProcessingState"
    val Reason = "Reason"
    val CanRestart = "CanBeRestarted"
    val CanContinue = "CanBeContinued"
    val PreviousState = "PreviousState"

    val ObjectId = "ObjectId"
  }

  /**
   * Private, so outside code reaches these associations only through the accessors and queries
   * below.
   */
  private object Associations {
    val CurrentActivities = "System.Workflow_CurrentActivity"
    val Definition = "System.Workflow_WorkflowDefinition"
    val ParentWorkflow = "System.Workflow_ParentWorkflow"
  }

  object WorkflowState extends Enumeration {
    type WorkflowState = Value
    val Paused = Value("Paused")
    val InProgress = Value("InProgress")
    val Completed = Value("Completed")
    val Aborted = Value("Aborted")
    val Failed = Value("Failed")
    val Incompatible = Value("Incompatible")
  }

  object WorkflowProcessingState extends Enumeration {
    type ProcessingState = Value
    val Ready = Value("Ready")
    val OnStateChange = Value("OnStateChange")
    val OnStateChangeHandling = Value("OnStateChangeHandling")
    val OnStateChangeHandled = Value("OnStateChangeHandled")
  }

  /**
   * Passes lockForUpdate straight to retrieveById and gives None when it finds nothing. A found
   * instance is wrapped, which runs the constructor's type check.
   */
  def read(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, workflowId: EntityId, lockForUpdate: Boolean = false): Option[WorkflowEntity] = {
    workflowStorageRepository.retrieveById(context, workflowId, lockForUpdate).map(new WorkflowEntity(_))
  }

  /**
   * Matches workflows linked to the definition whose State string is one of expectedStates. With
   * the default list, Completed, Aborted and Failed workflows are left out.
   */
  def queryInstanceIdsForDefinition(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, definitionId: EntityId, expectedStates:List[WorkflowState.WorkflowState]=List(WorkflowState.InProgress, WorkflowState.Incompatible, WorkflowState.Paused)): List[EntityId] = {
    workflowStorageRepository.retrieveIdsByPredicate(context, Entity,
      Equals(Associations.Definition, Primitive(definitionId)).
      and(In(Attributes.EngineState, expectedStates.map(s => StringValue(s.toString))))
    )
  }

  /**
   * Has no state filter, so workflows in every state are returned, finished ones included.
   */
  def queryIdsForDefinition(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, definitionId: EntityId): List[EntityId] = {
    workflowStorageRepository.retrieveIdsByPredicate(context, Entity, Equals(Associations.Definition, Primitive(definitionId)))
  }

}

case class WorkflowEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  import WorkflowEntity._
  // Constructing a wrapper around an instance of any other type throws IllegalArgumentException.
  require(entityInstance.isOfType(Entity))

  def getName = {
    entityInstance.getValue[String](Attributes.Name)
  }
  def setName(name: String) {
    entityInstance.setValue(Attributes.Name, name)
  }

  def getDescription = {
    entityInstance.getValue[String](Attributes.Description)
  }
  def setDescription(description: String) {
    entityInstance.setValue(Attributes.Description, description)
  }

  def getState = {
    // withName throws NoSuchElementException if the stored string, for example "Done", names no
    // WorkflowState value.
    WorkflowState.withName(entityInstance.getValue[String](Attributes.EngineState))
  }
  def setState(state: WorkflowState.WorkflowState) {
    entityInstance.setValue(Attributes.EngineState, state.toString)
  }

  def getProcessingState = {
    WorkflowProcessingState.withName(entityInstance.getValue[String](Attributes.ProcessingState))
  }

  def setProcessingState(state: WorkflowProcessingState.ProcessingState) = {
    entityInstance.setValue(Attributes.ProcessingState, state.toString)
  }

  def setCanRestart(canRestart: Boolean) {
    entityInstance.setValue(Attributes.CanRestart, canRestart)
  }
  def getCanRestart : Boolean = {
    entityInstance.getValue[Boolean](Attributes.CanRestart)
  }

  def setCanContinue(canContinue: Boolean) {
    entityInstance.setValue(Attributes.CanContinue, canContinue)
  }
  def getCanContinue : Boolean = {
    entityInstance.getValue[Boolean](Attributes.CanContinue)
  }

  def getDefinitionId = {
    entityInstance.getValue[EntityId](Associations.Definition)
  }
  def setDefinitionId(id: EntityId) {
    entityInstance.setValue(Associations.Definition, id)
  }

  def getStartTime = {
    entityInstance.getValue[Date](Attributes.StartTime)
  }
  def setStartTime(date: Date) {
    entityInstance.setValue(Attributes.StartTime, date)
  }

  def getEndTime = {
   // Option turns a null raw value into None. The cast is unchecked because of erasure, so a
   // non-Date value fails only when the Date inside is used.
   Option(entityInstance.getValue(Attributes.EndTime)).asInstanceOf[Option[Date]]
  }
  def setEndTime(date: Date) {
    entityInstance.setValue(Attributes.EndTime, date)
  }

  def getDueDate = {
    Option(entityInstance.getValue(Attributes.DueDate)).asInstanceOf[Option[Date]]
  }
  def setDueDate(date: Date) {
    entityInstance.setValue(Attributes.DueDate, date)
  }

  def getReason = {
    entityInstance.getValue[String](Attributes.Reason)
  }
  def setReason(reason: String) {
    entityInstance.setValue(Attributes.Reason, reason)
  }

  def getPreviousState = {
    // A null stored value gives None instead of reaching withName, which would throw on null.
    Option(entityInstance.getValue[String](Attributes.PreviousState)).map(x => WorkflowState.withName(x))
  }
  def setPreviousState(state: WorkflowState.WorkflowState) = {
    // A null state is written as null, which getPreviousState then reads back as None.
    entityInstance.setValue(Attributes.PreviousState, Option(state).map(_.toString).orNull)
  }

  def getCurrentActivityIds = {
    // Holds the whole list of current activity ids; the setter replaces it rather than appending.
    entityInstance.getValue[List[EntityId]](Associations.CurrentActivities)
  }
  def setCurrentActivityIds(currentActivityIds: List[EntityId]) {
    entityInstance.setValue(Associations.CurrentActivities, currentActivityIds)
  }

  def getParentWorkflowId = {
    Option(entityInstance.getValue(Associations.ParentWorkflow)).asInstanceOf[Option[EntityId]]
  }

  def setParentWorkflowId(parentWorkflowId: EntityId) = {
    entityInstance.setValue(Associations.ParentWorkflow, parentWorkflowId)
  }

  def getContextObjectId = {
    // Goes through the instance's entity-id conversion helpers, and the setter takes an Option so
    // None can be passed.
    entityInstance.getValueAsEntityId(Attributes.ObjectId)
  }

  def setContextObjectId(entityId: Option[EntityId]) = {
    entityInstance.setValueFromEntityId(Attributes.ObjectId, entityId)
  }

}
