/*
 * Wraps a generic stored entity of type System.Workflow as a typed workflow instance, turning
 * attribute and association names into getters and setters. The companion's read loads the
 * workflow by id through the repository, then loads its activity entities along the activities
 * association and sorts them by index. Each accessor reads or writes directly on the wrapped
 * entity. State is stored as its enumeration name string.
 */
package com.dravivo.workflows.instance.domainmodel

import java.util.Date

import com.dravivo.workflows.external.{EntityId, WorkflowRepository, EntityInstance, WorkflowContext}

object WorkflowInstanceEntity {

  /**
   * Entity type the wrapped instance must carry; the constructor's require rejects any other.
   */
  val Entity = "System.Workflow"

  private object Attributes {
    val WorkflowName = "WorkflowName"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val DueDate = "DueDate"
    val EngineState = "State"
    val Reason = "Reason"
  }

  private object Associations {
    val Context = "System.Workflow_WorkflowContext"
    val Activities = "System.WorkflowActivity_Workflow"
    val Definition = "System.Workflow_WorkflowDefinition"
  }

  object WorkflowState extends Enumeration {
    type WorkflowState = Value

    val Paused = Value("Paused")
    val InProgress = Value("InProgress")
    val Finished = Value("Finished")
    val Aborted = Value("Aborted")
  }

  def read(workflowRepository: WorkflowRepository, context: WorkflowContext, workflowId: EntityId): Option[WorkflowInstanceEntity] = {
    // Yields None when the id lookup finds nothing; activities are fetched only once the workflow
    // itself exists.
    workflowRepository.retrieveById(context, workflowId) map { workflowEntity =>
      val activityEntities = workflowRepository.retrieveByPath(context, workflowEntity, Associations.Activities)
      // Activities are ordered by ascending index, e.g. stored indexes 2, 0, 1 come out as 0, 1,
      // 2.
      WorkflowInstanceEntity(workflowEntity, activityEntities.map(e => WorkflowActivityInstanceEntity(e)).sortBy(_.getIndex))
    }
  }

}

/**
 * domain model that is used internally within the workflow engine
 */
case class WorkflowInstanceEntity(entityInstance: EntityInstance, activities: List[WorkflowActivityInstanceEntity]) {
  import WorkflowInstanceEntity._
  import Attributes._
  import Associations._

  // Construction fails with IllegalArgumentException if the entity has another type.
  require(entityInstance.entityType == Entity)

  def getId : EntityId = {
    entityInstance.id
  }

  def getWorkflowName : String = {
    entityInstance.getValue[String](WorkflowName)
  }

  def setWorkflowName(name: String) {
    entityInstance.setValue(WorkflowName, name)
  }

  def getState : WorkflowState.Value = {
    // withName throws NoSuchElementException if the stored string matches none of the four state
    // names.
    WorkflowState.withName(entityInstance.getValue[String](EngineState))
  }

  def setState(state: WorkflowState.Value) {
   entityInstance.setValue(EngineState, state.toString)
  }

  def setContextId(id: EntityId) {
    entityInstance.setValue(Context, id)
  }

  def getContextId : EntityId = {
    entityInstance.getValue[EntityId](Context)
  }

  def getDefinitionId : EntityId = {
    entityInstance.getValue[EntityId](Definition)
  }

  def setDefinitionId(id: EntityId) {
    entityInstance.setValue(Definition, id)
  }

  def getStartTime : Date = {
    entityInstance.getValue[Date](StartTime)
  }

  def setStartTime(date: Date) {
    entityInstance.setValue(StartTime, date)
  }

  def getEndTime : Option[Date] = {
    // Option turns a null stored value into None, so an unset end time reads as None rather than
    // null.
    Option(entityInstance.getValue[Date](EndTime))
  }

  def setEndTime(date: Date) {
    entityInstance.setValue(EndTime, date)
  }

  def getDueDate : Option[Date] = {
    Option(entityInstance.getValue[Date](DueDate))
  }

  def setDueDate(date: Date) {
    entityInstance.setValue(DueDate, date)
  }

  def getReason : String = {
    entityInstance.getValue[String](Reason)
  }

  def setReason(reason: String) {
    entityInstance.setValue(Reason, reason)
  }
}
