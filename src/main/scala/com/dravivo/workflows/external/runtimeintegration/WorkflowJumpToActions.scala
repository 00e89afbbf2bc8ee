/*
 * Builds workflow jump-to details and applies them after they have been edited as platform
 * objects. The details are made by loading a workflow and asking a generator for its current
 * activities and their possible jump targets, and the forward converter then stores them as
 * committed objects. On the way back, the reverse converter reads those objects into
 * ApplyJumpToDetails and applyJumpToDetails runs them inside one transaction. Both converters are
 * handed lambdas over the core and the repository, so they only know the field names in
 * JumpToDomainModel. Workflow loading and applying use a sudo clone of the caller's context, while
 * object instantiation, commit and retrieval use the caller's own context.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.workflows.external.actions.{ActivityDetails, ApplyJumpToDetails, CurrentActivity, CurrentActivityApplication, DoNothing, JumpTo, JumpToDetails, WorkflowApplyJumpToDetails, WorkflowJumpToDetailsGenerator}
import com.dravivo.workflows.instance.Workflow
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.internal.EitherOps._
import com.dravivo.workflows.internal.WorkflowsModule

import java.util.UUID
import scala.jdk.CollectionConverters._

/**
 * Implementers supply the three dependencies, and each public method builds its own helpers from
 * them on every call.
 */
trait WorkflowJumpToActions {
  protected def dravivoEntityInstanceFactory: DravivoEntityInstanceFactory
  protected def workflowsModule: WorkflowsModule
  protected def core: ICore

  def generateJumpToDetails(context: IContext, workflowObject: IDravivoObject): JumpToDetails = {
    // The repository and generator get the sudo clone, but the factory call below still reads the
    // object with the caller's context.
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(context.createSudoClone)
    val workflowEntity = new WorkflowEntity(dravivoEntityInstanceFactory.fromDravivoObject(context, workflowObject))

    // toWorkflow yields an Either, and rightOrElse turns a Left message into a
    // DravivoRuntimeException instead of returning partial details.
    workflowsModule.repositories.workflowRepository.toWorkflow(executionContext, workflowEntity).map { workflow =>
      new WorkflowJumpToDetailsGenerator(
        workflowsModule.translatableTexts,
        executionContext).generateJumpToDetails(workflow)
    }.rightOrElse {
      error => throw new DravivoRuntimeException(error)
    }
  }

  def generateJumpToDetailsObject(context: IContext, workflowObject: IDravivoObject): IDravivoObject = {
    val jumpToDetails = generateJumpToDetails(context, workflowObject)
    // Objects are instantiated and committed through the core with the caller's context, so the
    // converter itself never touches the core.
    val converter = new JumpToDetailsToDravivoObjectConversion(
      entityName => core.instantiate(context, entityName),
      dravivoObjects => core.commit(context, dravivoObjects.toList.asJava)
    )
    converter.toDravivoObject(context, jumpToDetails)
  }

  def applyJumpToDetailsObject(context: IContext, jumpToDetails: IDravivoObject): Option[IDravivoObject] = {
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(context.createSudoClone)
    // A failed repository lookup becomes None through toOption, so an unloadable workflow gives
    // ApplyJumpToDetails with no workflow rather than an exception here.
    val converter = new DravivoObjectToJumpToDetailsConversion(
      id => workflowsModule.repositories.workflowRepository.getWorkflow(executionContext, DravivoEntityId.fromDravivoIdentifier(id)).toOption,
      (obj, path) => core.retrieveByPath(context, obj, path).asScala
    )
    val jumpToActions = converter.fromDravivoObject(context, jumpToDetails)

    applyJumpToDetails(context, jumpToActions)
  }

  def applyJumpToDetails(context: IContext, jumpToActions: ApplyJumpToDetails): Option[IDravivoObject] = {
    val executionContext = DravivoWorkflowContext.fromRuntimeContext(context.createSudoClone)
    val applyJumpToDetails = new WorkflowApplyJumpToDetails(
      workflowsModule.workflowService,
      workflowsModule.userTaskService,
      workflowsModule.translatableTexts,
      executionContext,
      workflowsModule.logger
    )

    // Applying, persisting and actuating all receive the same transaction object.
    workflowsModule.transactionManager.withTransaction(executionContext) { transaction =>
      val workflow = applyJumpToDetails.applyDetails(transaction, jumpToActions)

      // exists is false both when there is no workflow and when applying returned an equal one; in
      // those cases nothing is persisted, and the result is the original workflow's object looked
      // up by id, or None.
      if (jumpToActions.workflow.exists(_ != workflow)) {
        // Applying the details produced a different workflow, so store and trigger it
        workflowsModule.repositories.workflowRepository.persistWorkflow(transaction, workflow)
        workflowsModule.backend.actuateWorkflow(transaction, workflow)

        Some(dravivoEntityInstanceFactory.getDravivoObject(workflow.entityInstance))
      } else {
        jumpToActions.workflow.map(jumpToWorkflow => core.retrieveId(context, DravivoEntityId.getDravivoIdentifier(jumpToWorkflow.id)))
      }
    }
  }
}

/**
 * Entity and field names shared by the writer and the reader, so both converters address the same
 * fields; the two action strings are the only values matched when reading back.
 */
private object JumpToDomainModel {
  object JumpToDetailsEntity {
    val name = "System.WorkflowJumpToDetails"
    val error = "Error"
    val workflow = "System.WorkflowJumpToDetails_Workflow"
    val currentActivities = "System.WorkflowJumpToDetails_CurrentActivities"
  }

  object ActivityDetailsEntity {
    val name = "System.WorkflowActivityDetails"
    val activityId = "ActivityId"
    val activityCaption = "ActivityCaption"
    val activityType = "ActivityType"
    val existsInCurrentVersion = "ExistsInCurrentVersion"
  }

  object CurrentActivityEntity {
    val name = "System.WorkflowCurrentActivity"
    val action = "Action"
    val activityDetails = "System.WorkflowCurrentActivity_ActivityDetails"
    val applicableTargets = "System.WorkflowCurrentActivity_ApplicableTargets"
    val jumpToTarget = "System.WorkflowCurrentActivity_JumpToTarget"
  }

  object JumpToActionEnum {
    val doNothing = "DoNothing"
    val jumpTo = "JumpTo"
  }
}

class JumpToDetailsToDravivoObjectConversion(instantiate: String => IDravivoObject,
                                            commit: Iterable[IDravivoObject] => Unit) {
  import JumpToDomainModel._

  def toDravivoObject(context: IContext, jtd: JumpToDetails): IDravivoObject = {
    val (currentActivities, activityDetails, applicableTargets) =
      // Each current activity yields a triple, which unzip3 splits into three lists; for example,
      // two activities with three and one targets give two activity objects, two details objects
      // and target lists of sizes three and one.
      jtd.currentActivities.map(ca => toDravivoObject(context)(ca)).unzip3

    val detailsObject = instantiate(JumpToDetailsEntity.name)
    detailsObject.setValue(context, JumpToDetailsEntity.workflow, DravivoEntityId.getDravivoIdentifier(jtd.workflow.id))
    detailsObject.setValue(context, JumpToDetailsEntity.currentActivities, currentActivities.map(_.getId).toBuffer.asJava)
    // When there is no error, orNull stores null in the Error field.
    detailsObject.setValue(context, JumpToDetailsEntity.error, jtd.error.orNull)

    // Everything is committed in one call with the details object first; with the example above,
    // that is 1 + 2 + 2 + 4 = 9 objects.
    commit(Iterable(detailsObject) ++ currentActivities ++ activityDetails ++ applicableTargets.flatten)
    detailsObject
  }

  private def toDravivoObject(context: IContext, ad: ActivityDetails): IDravivoObject = {
    val activityDetailsObject = instantiate(ActivityDetailsEntity.name)
    activityDetailsObject.setValue(context, ActivityDetailsEntity.activityId, ad.activity.modelID.toString)
    activityDetailsObject.setValue(context, ActivityDetailsEntity.activityCaption, ad.activity.caption)
    // Hyphens are removed from the type name, so for example "user-task" is stored as "usertask".
    activityDetailsObject.setValue(context, ActivityDetailsEntity.activityType, ad.activity.typeName.replaceAll("-", ""))
    activityDetailsObject.setValue(context, ActivityDetailsEntity.existsInCurrentVersion, ad.existsInCurrentVersion)
    activityDetailsObject
  }

  // Returns the current activity object, its details object and the objects of its applicable targets
  private def toDravivoObject(context: IContext)(ca: CurrentActivity): (IDravivoObject, IDravivoObject, Iterable[IDravivoObject]) = {
    val activityDetailsObject = toDravivoObject(context, ca.details)
    val targets = ca.targets.map(target => toDravivoObject(context, target))

    val currentActivityObject = instantiate(CurrentActivityEntity.name)
    // Every current activity starts as DoNothing, and the reader builds a JumpTo only after the
    // action is changed and a jump-to target is associated.
    currentActivityObject.setValue(context, CurrentActivityEntity.action, JumpToActionEnum.doNothing)
    currentActivityObject.setValue(context, CurrentActivityEntity.activityDetails, activityDetailsObject.getId)
    currentActivityObject.setValue(context, CurrentActivityEntity.applicableTargets, targets.map(_.getId).toBuffer.asJava)

    (currentActivityObject, activityDetailsObject, targets)
  }
}

class DravivoObjectToJumpToDetailsConversion(getWorkflow: IDravivoIdentifier => Option[Workflow],
                                            retrieveByPath: (IDravivoObject, String) => Iterable[IDravivoObject]) {
  import JumpToDomainModel._

  def fromDravivoObject(context: IContext, obj: IDravivoObject): ApplyJumpToDetails = {
    // The stored workflow identifier goes to the lookup lambda, which returns None when the
    // repository fails.
    val workflow = getWorkflow(obj.getValue(context, JumpToDetailsEntity.workflow))
    val currentActivities = retrieveByPath(obj, JumpToDetailsEntity.currentActivities).map(currentActivityFromDravivoObject(context))

    new ApplyJumpToDetails(workflow, currentActivities)
  }

  private def currentActivityFromDravivoObject(context: IContext)(obj: IDravivoObject): CurrentActivityApplication = {
    def getActivityIdFromAssociated(path: String): Option[UUID] = {
      // Only the first associated object counts, and UUID.fromString throws
      // IllegalArgumentException on a malformed ActivityId.
      retrieveByPath(obj, path).headOption
        .map(_.getValue[String](context, ActivityDetailsEntity.activityId))
        .map(UUID.fromString)
    }

    // Only resolved when the action is a jump
    lazy val targetId = getActivityIdFromAssociated(CurrentActivityEntity.jumpToTarget).getOrElse {
      throw new DravivoRuntimeException("Can't find jump-to target ID for current activity")
    }

    // Unlike the target, the activity's own id is required for every current activity, so a
    // missing details association throws.
    val activityId = getActivityIdFromAssociated(CurrentActivityEntity.activityDetails).getOrElse {
      throw new DravivoRuntimeException("Can't find activity ID for current activity")
    }

    // The stored action string must equal one of the JumpToActionEnum values, and reading targetId
    // here is what forces the lazy target lookup.
    val action = obj.getValue[String](context, CurrentActivityEntity.action) match {
      case JumpToActionEnum.doNothing => DoNothing
      case JumpToActionEnum.jumpTo =>
        JumpTo(targetId)
    }

    CurrentActivityApplication(activityId = activityId, action = action)
  }
}
