/*
 * Turns a task into a workflow step result: a matching outcome flow continues the workflow,
 * otherwise the task's state picks an error or a suspension.
 */
package com.dravivo.workflows.engine.activities

import com.dravivo.workflows.definition.activities.TaskActivityDefinition
import com.dravivo.workflows.tasks.{Task, TaskRepository, TaskState}

trait TaskActivity[A <: Task[_]] {

  def definition: TaskActivityDefinition
  def taskRepository: TaskRepository[A]

  def handleTaskResult(task: A): WorkflowActivityExecutionResult = {
    // An outcome counts only if it equals an outgoing flow id; an unknown or absent outcome falls
    // through to the state check.
    task.outcomeModelId.flatMap { outcome =>
      definition.outgoingFlows.find(_.id == outcome)
    }.map { flow =>
      WorkflowActivityExecutionResult.Continue(flow.next)
    }.getOrElse {
      task.state match {
        case TaskState.Failed(message) => WorkflowActivityExecutionResult.Error(message)
        // A null reason yields just "Task aborted".
        case TaskState.Aborted(reasonOrNull) => WorkflowActivityExecutionResult.Error(s"Task aborted" + Option(reasonOrNull).map(", reason: " + _).getOrElse(""))
        case _ => WorkflowActivityExecutionResult.Suspend
      }
    }
  }
}
