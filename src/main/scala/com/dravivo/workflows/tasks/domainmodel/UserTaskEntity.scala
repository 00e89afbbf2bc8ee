/*
 * Wraps a generic EntityInstance of type System.WorkflowUserTask and gives it typed getters and
 * setters for a workflow user task. Each accessor reads or writes one stored field, keyed by a
 * name from Attributes or Associations. The three enumerations are stored as their name strings
 * and parsed back on read. Fields that may be unset are wrapped in Option, while the others return
 * the raw stored value.
 */
package com.dravivo.workflows.tasks.domainmodel

import java.util.Date
import com.dravivo.workflows.external._

object UserTaskEntity {
  /**
   * Keys for plain fields passed to getValue and setValue. Changing a string here changes which
   * stored field is read or written.
   */
  private object Attributes {
    val Name = "Name"
    val Description = "Description"
    val DueDate = "DueDate"
    val Outcome = "Outcome"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val State = "State"
    val CompletionType = "CompletionType"
    val ProcessingState = "ProcessingState"
    val Error = "Error"
  }

  /**
   * Keys for links to other entities, prefixed with the entity name. The accessors that use them
   * pass EntityId values.
   */
  private object Associations {
    val Workflow = "System.WorkflowUserTask_Workflow"
    val TaskDefinition = "System.WorkflowUserTask_WorkflowUserTaskDefinition"
    val TargetUsers = "System.WorkflowUserTask_TargetUsers"
    val Assignee = "System.WorkflowUserTask_Assignee"
  }

  val Entity = "System.WorkflowUserTask"

  /**
   * Value names double as stored text. setState writes toString and getState parses it with
   * withName, so renaming a value breaks reading rows saved under the old name.
   */
  object UserTaskState extends Enumeration {
    type State = Value
    val Created = Value("Created")
    val InProgress = Value("InProgress")
    val Completed = Value("Completed")
    val Aborted = Value("Aborted")
    val Failed = Value("Failed")
    val Paused = Value("Paused")
  }

  object UserTaskProcessingState extends Enumeration {
    type State = Value
    val Ready = Value("Ready")
    val Targeting = Value("Targeting")
    val Targeted = Value("Targeted")
    val OnCreateHandling = Value("OnCreateHandling")
    val OnCreateHandled = Value("OnCreateHandled")
    val OnStateChange = Value("OnStateChange")
    val OnStateChangeHandling = Value("OnStateChangeHandling")
    val OnStateChangeHandled = Value("OnStateChangeHandled")
  }

  /**
   * Stored and parsed the same way as UserTaskState, so "Veto" round-trips to Veto.
   */
  object UserTaskCompletionType extends Enumeration {
    type CompletionType = Value
    val Single = Value("Single")
    val Veto = Value("Veto")
    val Consensus = Value("Consensus")
    val Majority = Value("Majority")
    val Threshold = Value("Threshold")
  }
}

class UserTaskEntity(val entityInstance: EntityInstance) extends EntityInstanceWrapper {
  import UserTaskEntity._

  // require throws IllegalArgumentException when the instance is of another type. Construction
  // fails before any accessor can run.
  require(entityInstance.isOfType(UserTaskEntity.Entity))

  def getName: String = entityInstance.getValue(Attributes.Name)
  def setName(name: String): Unit = entityInstance.setValue(Attributes.Name, name)

  def getDescription: String = entityInstance.getValue(Attributes.Description)
  def setDescription(description: String): Unit = entityInstance.setValue(Attributes.Description, description)

  // Unset values come back as null
  def getDueDate: Option[Date] = Option(entityInstance.getValue[Date](Attributes.DueDate))
  def setDueDate(date:Date): Unit = entityInstance.setValue(Attributes.DueDate, date)

  /**
   * The whole list of user ids is passed to setValue as one value under the association key.
   */
  def setTargetUserIds(userIds: List[EntityId]): Unit = entityInstance.setValue(Associations.TargetUsers, userIds)
  def getTargetUserIds: List[EntityId] = entityInstance.getValue(Associations.TargetUsers)

  def setAssigneeId(userId: EntityId): Unit = entityInstance.setValue(Associations.Assignee, userId)
  /**
   * Option turns a null assignee into None.
   */
  def getAssigneeId: Option[EntityId] = Option(entityInstance.getValue[EntityId](Associations.Assignee))

  def getOutcome: Option[String] = Option(entityInstance.getValue[String](Attributes.Outcome))
  def setOutcome(outcome: String): Unit = entityInstance.setValue(Attributes.Outcome,outcome)

  /**
   * Unlike the assignee, the workflow and task definition ids are returned without an Option
   * wrapper.
   */
  def getWorkflowId: EntityId = entityInstance.getValue(Associations.Workflow)
  def setWorkflowId(entityId: EntityId): Unit = entityInstance.setValue(Associations.Workflow, entityId)
  def getTaskDefinitionId: EntityId = entityInstance.getValue(Associations.TaskDefinition)
  def setTaskDefinitionId(entityId: EntityId): Unit = entityInstance.setValue(Associations.TaskDefinition, entityId)

  /**
   * Start time is returned raw, while end time is wrapped in Option.
   */
  def getStartTime:Date = entityInstance.getValue(Attributes.StartTime)
  def setStartTime(date: Date): Unit = entityInstance.setValue(Attributes.StartTime, date)

  def getEndTime: Option[Date] = Option(entityInstance.getValue[Date](Attributes.EndTime))
  def setEndTime(date: Date): Unit = entityInstance.setValue(Attributes.EndTime, date)

  /**
   * withName throws NoSuchElementException when the stored string matches no value name, including
   * when it is null.
   */
  def getState: UserTaskState.Value = UserTaskState.withName(entityInstance.getValue[String](Attributes.State))
  def setState(state: UserTaskState.Value):Unit = entityInstance.setValue(Attributes.State, state.toString)

  def getCompletionType: UserTaskCompletionType.Value = UserTaskCompletionType.withName(entityInstance.getValue[String](Attributes.CompletionType))
  def setCompletionType(completionType: UserTaskCompletionType.Value): Unit = entityInstance.setValue(Attributes.CompletionType, completionType.toString)

  /**
   * Round-trips by name, for example setProcessingState(Targeted) stores "Targeted" and
   * getProcessingState parses it back to Targeted.
   */
  def getProcessingState: UserTaskProcessingState.Value = UserTaskProcessingState.withName(entityInstance.getValue[String](Attributes.ProcessingState))
  def setProcessingState(state: UserTaskProcessingState.Value): Unit = entityInstance.setValue(Attributes.ProcessingState, state.toString)

  /**
   * Returned without an Option wrapper, unlike Outcome.
   */
  def getError:String = entityInstance.getValue(Attributes.Error)
  def setError(error: String):Unit = entityInstance.setValue(Attributes.Error, error)
}
