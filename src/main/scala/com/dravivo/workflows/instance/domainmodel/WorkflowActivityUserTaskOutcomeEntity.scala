/*
 * Wraps a generic EntityInstance of type "System.WorkflowActivityUserTaskOutcome" with typed
 * accessors for an outcome string, its time, and links to a user and a workflow activity. The
 * companion holds the attribute and association keys, asks a WorkflowStorageRepository for the
 * outcomes of one activity (optionally narrowed to a set of outcome values), and builds copies
 * inside a Transaction. Every result is rewrapped, so the constructor's type check runs on each.
 */
package com.dravivo.workflows.instance.domainmodel

import java.util.Date

import com.dravivo.workflows.external.RepositoryExpression._
import com.dravivo.workflows.external._

case class WorkflowActivityUserTaskOutcomeEntity(entityInstance: EntityInstance) extends EntityInstanceWrapper {
  import WorkflowActivityUserTaskOutcomeEntity._

  // Wrapping an instance of any other entity type throws IllegalArgumentException, so a wrong
  // query result fails here.
  require(entityInstance.entityType == WorkflowActivityUserTaskOutcomeEntity.Entity)

  def getOutcome: String = entityInstance.getValue[String](Attributes.Outcome)
  def setOutcome(outcome: String): Unit = entityInstance.setValue(Attributes.Outcome, outcome)

  def getTime: Date = entityInstance.getValue[Date](Attributes.Time)
  def setTime(time: Date) = entityInstance.setValue(Attributes.Time, time)

  /**
   * Option turns a null association value into None, so an unlinked user reads as absent.
   */
  def getUserId: Option[EntityId] = Option(entityInstance.getValue[EntityId](Associations.User))
  def setUserId(userId: EntityId): Unit = entityInstance.setValue(Associations.User, userId)

  def getActivityId: Option[EntityId] = Option(entityInstance.getValue[EntityId](Associations.WorkflowActivity))
  def setActivityId(activityId: EntityId): Unit = entityInstance.setValue(Associations.WorkflowActivity, activityId)

}

object WorkflowActivityUserTaskOutcomeEntity {
  val Entity = "System.WorkflowActivityUserTaskOutcome"

  private object Attributes {
    val Outcome = "Outcome"
    val Time = "Time"
  }

  private object Associations {
    val User = "System.WorkflowActivityUserTaskOutcome_User"
    val WorkflowActivity = "System.WorkflowActivityUserTaskOutcome_WorkflowActivity"
  }

  def findByActivity(workflowStorageRepository: WorkflowStorageRepository,
                     context: ExecutionContext,
                     workflowActivity: WorkflowActivityEntity): List[WorkflowActivityUserTaskOutcomeEntity] = {
    // Follows the WorkflowActivity association from the given activity instance to the outcomes
    // linked to it.
    workflowStorageRepository.retrieveByPath(context, workflowActivity.entityInstance, Associations.WorkflowActivity)
      .map(WorkflowActivityUserTaskOutcomeEntity(_))
  }

  def findByActivityAndOutcomesIn(workflowStorageRepository: WorkflowStorageRepository,
                                  context: ExecutionContext,
                                  workflowActivity: WorkflowActivityEntity,
                                  outcomes: Set[String]): List[WorkflowActivityUserTaskOutcomeEntity] = {
    // Both conditions must hold: the activity association matches the activity's id and Outcome is
    // one of the given values.
    workflowStorageRepository.retrieveByPredicate(context, Entity,
      Equals(Associations.WorkflowActivity, Primitive(workflowActivity.getId))
        and In(Attributes.Outcome, outcomes.map(StringValue).toSeq))
      .map(WorkflowActivityUserTaskOutcomeEntity(_))
  }

  def createMigrationCopy(transaction: Transaction, entity: WorkflowActivityUserTaskOutcomeEntity): WorkflowActivityUserTaskOutcomeEntity = {
    val newActivityTaskOutcome = WorkflowActivityUserTaskOutcomeEntity(transaction.create(Entity))
    // The user is copied only when present; the copy gets outcome, time and user but no activity
    // association.
    entity.getUserId foreach newActivityTaskOutcome.setUserId
    newActivityTaskOutcome.setOutcome(entity.getOutcome)
    newActivityTaskOutcome.setTime(entity.getTime)
    newActivityTaskOutcome
  }

}
