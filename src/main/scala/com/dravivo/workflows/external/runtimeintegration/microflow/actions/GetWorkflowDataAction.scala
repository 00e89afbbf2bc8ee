/*
 * Reads a workflow object from a microflow variable, fetches its data (context) object through the
 * component's workflow actions, and returns that object as the action's result. Before returning,
 * it loads the workflow's definition and checks that the definition matches the expected workflow
 * name and that the data object has the definition's context entity type. Checks run in order
 * inside one Either chain, so a later check runs only if every earlier one passed.
 */
package com.dravivo.workflows.external.runtimeintegration.microflow.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.workflows.external.runtimeintegration.WorkflowComponent
import com.dravivo.workflows.instance.domainmodel.WorkflowEntity
import com.dravivo.workflows.internal.EitherOps.EitherOps

class GetWorkflowDataAction(workflowComponent: WorkflowComponent, workflowVariableName: String, workflowName: String, resultVariableName: String) extends MicroflowAction {

  override def name = "GetWorkflowData"

  /**
   * Only the workflow variable is read from scope; the result is written under resultVariableName.
   */
  override def inputVariableNames = Set(workflowVariableName)

  override def outputVariableName: Option[String] = Some(resultVariableName)

  override def execute(microflow: Microflow) = {
    implicit val context: IContext = microflow.getContext
    // Each failed check becomes a Left message, and the first one is thrown as a
    // DravivoRuntimeException, so the action never returns an empty result.
    EitherOps(
      microflow.getScope.getVariable(workflowVariableName).flatMap(DravivoValue.toObject).toRight(
        "The workflow data can't be retrieved as the workflow variable is empty."
      ).map((workflowObject: IDravivoObject) =>
        (workflowObject, workflowComponent.workflowActions.getWorkflowData(microflow.getContext, workflowObject))
      ).flatMap { case (workflowObject, contextObject) =>
        // The workflow object is wrapped under a sudo clone of the context, while the data object
        // below keeps the caller's context.
        val workflowEntity = new WorkflowEntity(workflowComponent.dravivoEntityInstanceFactory.fromDravivoObject(context.createSudoClone(), workflowObject))
        val contextEntity = workflowComponent.dravivoEntityInstanceFactory.fromDravivoObject(context, contextObject)

        // A Left(Some) definition is compared by its plain name, a Right one by its qualified
        // name; Left(None) means no definition was found for the id.
        workflowComponent.workflowsModule.repositories.workflowDefinitionRepository.getWorkflowDefinition(workflowEntity.getDefinitionId) match {
          case Left(None) => Left(
            "The workflow data can't be retrieved as the workflow definition cannot be found."
          )

          case Left(Some(wd)) if wd.name != workflowName => Left(
            s"The workflow data can't be retrieved as the workflow is not of type '$workflowName'."
          )

          case Right(wd) if wd.qualifiedName != workflowName => Left(
            s"The workflow data can't be retrieved as the workflow is not of type '$workflowName'."
          )

          // Reached only for a Right definition whose qualified name already matches workflowName.
          case Right(wd) if !contextEntity.isOfType(wd.currentModel.contextEntity) => Left(
            "The workflow data can't be retrieved as the workflow data has the wrong type."
          )

          // Covers any definition that passed the guards above, including a Left(Some) whose name
          // matches.
          case _ => Right(new Result(ObjectValue(contextObject)))
        }
      }
    ).rightOrElse(error => throw new DravivoRuntimeException(error))
  }
}
