package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.model.workflows._

sealed trait WorkflowActivityDefinition {
  def id: UUID
  def caption: String
}

object WorkflowActivityDefinition {
  def apply(model: ModelWorkflowActivity, flows: List[ModelFlow]): WorkflowActivityDefinition = {
    // Lazy, so the flow list is only filtered for start activities and user tasks. End activities
    // never touch it.
    lazy val outgoingFlows = flows.filter(_.getFrom == model)

    def toFlow(f: ModelFlow): Flow = {
      f.getValue match {
        case value: ModelTaskOutcomeValue =>
          Flow(value.getOutcome.getName, f.getTo.getId)
        case _ =>
          // One user-task flow without an outcome value makes the whole activity conversion throw.
          throw new DravivoRuntimeException("Only supporting outcome values for outgoing flows of usertask")
      }
    }

    model match {
      case m: ModelStartWorkflowActivity =>
        StartWorkflowActivityDefinition(
          m.getId,
          m.getCaption,
          outgoingFlows
            .headOption
            .map(_.getTo.getId)
              .getOrElse(throw new DravivoRuntimeException("Expected one outgoing activity for start activity")))
      case m: ModelEndWorkflowActivity =>
        EndWorkflowActivityDefinition(m.getId, m.getCaption)
      case m: ModelUserTask =>
        UserTaskActivityDefinition(
          m.getId,
          m.getCaption,
          m.getPage,
          m.getSubject.getText,
          m.getDescription.getText,
          outgoingFlows.map(toFlow))
      case other =>
        throw new DravivoRuntimeException(s"Unsupported workflow activity type ${other.getClass.getName}.")
    }
  }
}

case class StartWorkflowActivityDefinition(id: UUID, caption: String, private val nextActivityId: UUID) extends WorkflowActivityDefinition {
  /**
   * The next activity is stored as an ID and resolved against the given definition on each call.
   */
  def getNext(workflowDefinition: WorkflowDefinition[_]): WorkflowActivityDefinition =
    workflowDefinition.getActivity(nextActivityId)
}

case class EndWorkflowActivityDefinition(id: UUID, caption: String) extends WorkflowActivityDefinition

case class Flow(outcome: String, nextActivityId: UUID)

case class UserTaskActivityDefinition(id: UUID, caption: String, pageName: String, subject: String, description: String, outgoingFlows: List[Flow]) extends WorkflowActivityDefinition

case class CallMicroflowActivityDefinition(id: UUID, caption: String, microflowName: String, parameters: List[(String, Any)], nextActivityId: UUID) extends WorkflowActivityDefinition
