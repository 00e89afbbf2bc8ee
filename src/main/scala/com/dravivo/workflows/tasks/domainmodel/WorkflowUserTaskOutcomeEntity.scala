/*
 * Wraps a generic entity instance of type System.WorkflowUserTaskOutcome with typed accessors for
 * its outcome text, its time and its links to a user and a user task. The companion object runs
 * repository queries that find these outcomes for a given user task. Each query gets the
 * repository and execution context as arguments and wraps every returned instance in this class.
 */
package com.dravivo.workflows.tasks.domainmodel

import java.util.Date

import com.dravivo.workflows.external._
import com.dravivo.workflows.tasks.UserTask

case class WorkflowUserTaskOutcomeEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  import WorkflowUserTaskOutcomeEntity._
  // Throws IllegalArgumentException for an instance of any other entity type, so the finders below
  // fail if the repository hands back a different type.
  require (entityInstance.entityType == Entity)

  // Attribute Outcome
  def getOutcome: String                = entityInstance.getValue[String](Attributes.Outcome)
  def setOutcome(outcome: String)       = entityInstance.setValue(Attributes.Outcome, outcome)

  // Attribute Time
  def getTime: Date                     = entityInstance.getValue[Date](Attributes.Time)
  def setTime(time: Date)               = entityInstance.setValue(Attributes.Time, time)

  // Association User
  def getUserId: Option[EntityId]       = Option(entityInstance.getValue(Associations.User))
  def setUserId(userId: EntityId)       = entityInstance.setValue(Associations.User, userId)

  // Association UserTask
  def getUserTaskId: Option[EntityId]   = Option(entityInstance.getValue(Associations.UserTask))
  def setUserTaskId(userTaskId: EntityId) = entityInstance.setValue(Associations.UserTask, userTaskId)
}

object WorkflowUserTaskOutcomeEntity {
  val Entity = "System.WorkflowUserTaskOutcome"

  object Attributes {
    val Outcome                     = "Outcome"
    val Time                        = "Time"
  }

  /**
   * These association names are used only by this file's accessors and queries.
   */
  private object Associations {
    val User                        = "System.WorkflowUserTaskOutcome_User"
    val UserTask                    = "System.WorkflowUserTaskOutcome_WorkflowUserTask"
  }

  def findByUserTask(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, userTask: UserTask): List[WorkflowUserTaskOutcomeEntity] = {
    // Navigates from the task's own instance along the UserTask association, collecting the
    // outcomes linked to it.
    workflowStorageRepository.retrieveByPath(context, userTask.entityInstance, Associations.UserTask)
      .map(WorkflowUserTaskOutcomeEntity(_))
  }

  def findByUserTaskAndOutcomesNotIn(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, userTask: UserTask, outcomes: Set[String]): List[WorkflowUserTaskOutcomeEntity] = {
    // Matches outcomes whose task association equals the task id and whose Outcome is not among
    // the given strings.
    workflowStorageRepository.retrieveByPredicate(context, Entity,
      RepositoryExpression.Equals(
        Associations.UserTask,
        RepositoryExpression.Primitive(userTask.id)
      ) and
      RepositoryExpression.Not(
        RepositoryExpression.In(Attributes.Outcome,
          outcomes.map(RepositoryExpression.StringValue).toSeq)
      )
    ).map(WorkflowUserTaskOutcomeEntity(_))
  }

  def existsOutcomeByUserTaskAndUser(workflowStorageRepository: WorkflowStorageRepository, context: ExecutionContext, userTask: UserTask, userId: EntityId): Boolean = {
    // Fetches ids only, and is true when at least one outcome links both this task and this user.
    workflowStorageRepository.retrieveIdsByPredicate(context, Entity,
      RepositoryExpression.Equals(
        Associations.UserTask,
        RepositoryExpression.Primitive(userTask.id)
      ) and
      RepositoryExpression.Equals(
        Associations.User,
        RepositoryExpression.Primitive(userId)
      )
    ) nonEmpty
  }
}
