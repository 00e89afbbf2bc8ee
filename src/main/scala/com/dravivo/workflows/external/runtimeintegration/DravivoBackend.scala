/*
 * Adapts the workflow engine's Backend interface to the runtime core. One operation reads user ids
 * through the connection bus with an XPath query, and every other operation becomes a named user
 * action queued through the core. The factory wraps the four runtime dependencies in a private
 * case class, so callers only see Backend. Task-level actions go to the default task queue, while
 * running, pausing and resuming whole workflows go to the workflow execution queue. Entity ids are
 * converted to runtime identifiers before they are passed as action parameters.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.value.IdentifierListValue.IdentifierList
import com.dravivo.basis.value.IdentifierListValue
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.workflows.external._
import com.dravivo.workflows.instance.{Workflow, WorkflowActivity}
import com.dravivo.workflows.tasks.UserTask

import scala.jdk.CollectionConverters._

object DravivoBackend {
  def fromRuntimeCore(core: ICore, connectionBus: ConnectionBus, schemeManager: SchemeManager, baseUser: String): Backend = CoreBackend(core, connectionBus, schemeManager, baseUser)

  // this constant can be used to indicate that we do not need association data
  private val WithoutAssociationData : Int = -1

  private case class CoreBackend(core: ICore, connectionBus: ConnectionBus, schemeManager: SchemeManager, baseUser: String) extends Backend{
    override def retrieveUserIdsUsingConstraint(context: ExecutionContext, xpathConstraint: String): List[EntityId] = {
      // An empty constraint matches every baseUser entry; otherwise it must be a bracketed
      // predicate, e.g. "[x='1']" with baseUser "User" yields the query //User[x='1']/id.
      require(xpathConstraint.isEmpty || (xpathConstraint.startsWith("[") && xpathConstraint.endsWith("]")), "Constraint must start with `[` and end with `]`")
      implicit val runtimeContext = DravivoWorkflowContext.runtimeContext(context)
      val retrievalSchema = connectionBus.createRetrievalSchema()
      // Depth -1 is the shared sentinel for skipping association data, since only ids are read.
      retrievalSchema.setAssociationDepth(WithoutAssociationData)
      val request = connectionBus.createXPathTextGetRequest()
      request.setQuery(s"//$baseUser$xpathConstraint/id")
      request.setResultType(ResultType.RAW)
      request.setRetrievalSchema(retrievalSchema)
      // A request can yield several tables; rows from all of them are flattened into one list,
      // reading column 0 of each row as the id.
      connectionBus.doRequest(runtimeContext, request).toList.flatMap { dataTable: DataTable =>
        dataTable.asScala.map { row: IDataRow =>
          DravivoEntityId.fromDravivoIdentifier(row.getValue(runtimeContext, 0))
        }
      }
    }

    /**
     * Builds a user action call with the given parameters and hands it to executeInBackground on
     * the named queue, using the runtime context taken from the transaction.
     */
    private def queue(transaction: Transaction, queue: String, action: String, params: AnyRef*): Unit = {
      core.userActionCall(action)
        .withParams(params: _*)
        .executeInBackground(DravivoWorkflowContext.runtimeContext(transaction.transactionContext), queue)
    }

    override def actuateTargetUserDetermination(transaction: Transaction, task: UserTask): Unit = {
      queue(transaction, WorkflowQueues.DefaultTaskQueue, TaskQueueActions.ExecuteUserTargetDetermination, DravivoEntityId.getDravivoIdentifier(task.id))
    }

    override def actuateUserTaskOnCreatedEvent(transaction: Transaction, task: UserTask): Unit = {
      queue(transaction, WorkflowQueues.DefaultTaskQueue, TaskQueueActions.ExecuteUserTaskOnCreatedEvent, DravivoEntityId.getDravivoIdentifier(task.id))
    }

    override def actuateUserTaskOnStateChangedEvent(transaction: Transaction, task: UserTask): Unit = {
      queue(transaction, WorkflowQueues.DefaultTaskQueue, TaskQueueActions.ExecuteUserTaskOnStateChangedEvent, DravivoEntityId.getDravivoIdentifier(task.id))
    }

    override def actuateWorkflowOnStateChangedEvent(transaction: Transaction, workflow: Workflow): Unit = {
      queue(transaction, WorkflowQueues.DefaultTaskQueue, TaskQueueActions.ExecuteWorkflowOnStateChangedEvent, DravivoEntityId.getDravivoIdentifier(workflow.id))
    }

    override def actuateSystemTask(transaction: Transaction, workflow: Workflow, activity: WorkflowActivity): Unit = {
      // The activity is identified by the string form of its id, passed next to the workflow
      // identifier.
      queue(transaction, WorkflowQueues.DefaultTaskQueue, TaskQueueActions.ExecuteSystemTask, DravivoEntityId.getDravivoIdentifier(workflow.id), activity.id.toString)
    }

    override def actuateWorkflowById(transaction: Transaction, workflowId: EntityId, logError: Boolean = true): Unit = {
      // The flag is boxed because the action parameters are AnyRef.
      queue(transaction, WorkflowQueues.WorkflowExecution, TaskQueueActions.ExecuteWorkflow, DravivoEntityId.getDravivoIdentifier(workflowId), Boolean.box(logError))
    }

    override def actuatePauseWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]): Unit = {
      // All ids are packed into one list-valued parameter, so the whole batch is one queued
      // action.
      queue(transaction, WorkflowQueues.WorkflowExecution, TaskQueueActions.PauseWorkflows, IdentifierListValue(IdentifierList(workflowIds.toVector.map(DravivoEntityId.getDravivoIdentifier))))
    }

    override def actuateResumeWorkflows(transaction: Transaction, workflowIds: Seq[EntityId]): Unit = {
      queue(transaction, WorkflowQueues.WorkflowExecution, TaskQueueActions.ResumeWorkflows, IdentifierListValue(IdentifierList(workflowIds.toVector.map(DravivoEntityId.getDravivoIdentifier))))
    }
  }
}

/**
 * Queue names used by CoreBackend: whole-workflow actions use the first, task-level actions the
 * second.
 */
object WorkflowQueues {
  val WorkflowExecution = "System.DravivoWorkflows-WorkflowExecution"
  val DefaultTaskQueue = "System.DravivoWorkflows-DefaultTaskExecution"
}
