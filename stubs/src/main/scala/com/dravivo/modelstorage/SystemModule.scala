// Stand-in for the host runtime (not the product): the runtime's own System entities and enumerations, which an app model includes.
package com.dravivo.modelstorage

import com.dravivo.modelstorage.AttributeType._

/**
 * The users and the workflow entities that the runtime keeps for the workflow engine. An app
 * model lists these next to its own entities; an app user entity generalises System.User.
 */
object SystemModule {
  private def strings(names: String*) = names.map(AttributeDescriptor(_, StringType))
  private def dates(names: String*) = names.map(AttributeDescriptor(_, DateTimeType))
  private def booleans(names: String*) = names.map(AttributeDescriptor(_, BooleanType))
  private def enumeration(name: String, enumeration: String) = AttributeDescriptor(name, EnumerationType(enumeration))
  private def reference(name: String, target: String) = AssociationDescriptor(name, target)
  private def referenceSet(name: String, target: String) = AssociationDescriptor(name, target, referenceSet = true)

  val enumerations: Seq[EnumerationDescriptor] = Seq(
    EnumerationDescriptor("System.WorkflowState", Seq("Paused", "InProgress", "Completed", "Aborted", "Failed", "Incompatible")),
    EnumerationDescriptor("System.WorkflowProcessingState", Seq("Ready", "OnStateChange", "OnStateChangeHandling", "OnStateChangeHandled")),
    EnumerationDescriptor("System.WorkflowActivityState", Seq("Started", "Suspended", "Finished", "Replaced", "Aborted", "Failed")),
    EnumerationDescriptor("System.WorkflowUserTaskState", Seq("Created", "InProgress", "Completed", "Aborted", "Failed", "Paused")),
    EnumerationDescriptor("System.WorkflowUserTaskProcessingState", Seq("Ready", "Targeting", "Targeted", "OnCreateHandling",
      "OnCreateHandled", "OnStateChange", "OnStateChangeHandling", "OnStateChangeHandled")),
    EnumerationDescriptor("System.WorkflowUserTaskCompletionType", Seq("Single", "Veto", "Consensus", "Majority", "Threshold")),
    EnumerationDescriptor("System.WorkflowCurrentActivityAction", Seq("DoNothing", "JumpTo"))
  )

  val entities: Seq[EntityDescriptor] = Seq(
    new EntityDescriptor("System.User", attributes = strings("Name")),
    new EntityDescriptor("System.Workflow",
      attributes = strings("Name", "Description", "Reason") ++ dates("StartTime", "EndTime", "DueDate") ++
        booleans("CanBeRestarted", "CanBeContinued") ++ Seq(enumeration("State", "System.WorkflowState"),
        enumeration("PreviousState", "System.WorkflowState"), enumeration("ProcessingState", "System.WorkflowProcessingState"),
        AttributeDescriptor("ObjectId", LongType)),
      associations = Seq(referenceSet("System.Workflow_CurrentActivity", "System.WorkflowActivity"),
        reference("System.Workflow_WorkflowDefinition", "System.WorkflowDefinition"),
        reference("System.Workflow_ParentWorkflow", "System.Workflow"))),
    new EntityDescriptor("System.WorkflowActivity",
      attributes = strings("ModelGUID", "ActivityGUID", "Caption", "Error", "Outcome", "OutcomeModelGUID") ++
        dates("StartTime", "EndTime", "ActionTime") ++ booleans("IsMigrationActivity") :+ enumeration("State", "System.WorkflowActivityState"),
      associations = Seq(reference("System.WorkflowActivity_Workflow", "System.Workflow"),
        reference("System.WorkflowActivity_WorkflowUserTask", "System.WorkflowUserTask"),
        reference("System.WorkflowActivity_TaskActor", "System.User"),
        reference("System.WorkflowActivity_WorkflowVersion", "System.WorkflowVersion"),
        referenceSet("System.WorkflowActivity_PreviousActivity", "System.WorkflowActivity"),
        reference("System.WorkflowActivity_SubWorkflow", "System.Workflow"))),
    new EntityDescriptor("System.WorkflowUserTask",
      attributes = strings("Name", "Description", "Outcome", "Error") ++ dates("DueDate", "StartTime", "EndTime") ++
        Seq(enumeration("State", "System.WorkflowUserTaskState"), enumeration("ProcessingState", "System.WorkflowUserTaskProcessingState"),
          enumeration("CompletionType", "System.WorkflowUserTaskCompletionType")),
      associations = Seq(reference("System.WorkflowUserTask_Workflow", "System.Workflow"),
        reference("System.WorkflowUserTask_WorkflowUserTaskDefinition", "System.WorkflowUserTaskDefinition"),
        referenceSet("System.WorkflowUserTask_TargetUsers", "System.User"),
        reference("System.WorkflowUserTask_Assignee", "System.User"))),
    new EntityDescriptor("System.WorkflowUserTaskOutcome", attributes = strings("Outcome") ++ dates("Time"),
      associations = Seq(reference("System.WorkflowUserTaskOutcome_User", "System.User"),
        reference("System.WorkflowUserTaskOutcome_WorkflowUserTask", "System.WorkflowUserTask"))),
    new EntityDescriptor("System.WorkflowActivityUserTaskOutcome", attributes = strings("Outcome") ++ dates("Time"),
      associations = Seq(reference("System.WorkflowActivityUserTaskOutcome_User", "System.User"),
        reference("System.WorkflowActivityUserTaskOutcome_WorkflowActivity", "System.WorkflowActivity"))),
    new EntityDescriptor("System.WorkflowDefinition", attributes = strings("ModelGUID", "Name", "Title") ++ booleans("IsObsolete", "IsLocked"),
      associations = Seq(reference("System.WorkflowDefinition_CurrentWorkflowVersion", "System.WorkflowVersion"))),
    new EntityDescriptor("System.WorkflowUserTaskDefinition", attributes = strings("ModelGUID", "Name") ++ booleans("IsObsolete"),
      associations = Seq(reference("System.WorkflowUserTaskDefinition_WorkflowDefinition", "System.WorkflowDefinition"))),
    new EntityDescriptor("System.WorkflowVersion", attributes = strings("VersionHash", "ModelJSON"),
      associations = Seq(reference("System.WorkflowVersion_PreviousVersion", "System.WorkflowVersion"),
        reference("System.WorkflowVersion_WorkflowDefinition", "System.WorkflowDefinition"),
        referenceSet("System.WorkflowVersion_WorkflowUserTaskDefinition", "System.WorkflowUserTaskDefinition"))),
    new EntityDescriptor("System.WorkflowJumpToDetails", attributes = strings("Error"),
      associations = Seq(reference("System.WorkflowJumpToDetails_Workflow", "System.Workflow"),
        referenceSet("System.WorkflowJumpToDetails_CurrentActivities", "System.WorkflowCurrentActivity"))),
    new EntityDescriptor("System.WorkflowCurrentActivity", attributes = Seq(enumeration("Action", "System.WorkflowCurrentActivityAction")),
      associations = Seq(reference("System.WorkflowCurrentActivity_ActivityDetails", "System.WorkflowActivityDetails"),
        referenceSet("System.WorkflowCurrentActivity_ApplicableTargets", "System.WorkflowActivityDetails"),
        reference("System.WorkflowCurrentActivity_JumpToTarget", "System.WorkflowActivityDetails"))),
    new EntityDescriptor("System.WorkflowActivityDetails", attributes = strings("ActivityId", "ActivityCaption", "ActivityType") ++
      booleans("ExistsInCurrentVersion"))
  )

  /** The runtime's texts for the workflow engine, by system text key; {1}, {2} stand for arguments. */
  val systemTexts: Map[String, String] = Map(
    "cant_open_workflow_admin_page_workflow_not_found" -> "The workflow could not be found.",
    "cant_open_workflow_admin_page_page_not_provided" -> "No admin page has been set for this workflow.",
    "cant_open_workflow_admin_page_definition_not_found" -> "The definition of workflow {1} ({2}) could not be found.",
    "cant_open_task_assigned_to_someone_else" -> "This task is assigned to someone else.",
    "cant_open_task_does_not_exist" -> "This task does not exist.",
    "cant_complete_task_not_assigned_to_you" -> "This task is not assigned to you.",
    "cant_complete_task_generic" -> "This task cannot be completed.",
    "adhoc_jumpto_parallel_split_removed" -> "The parallel split has been removed from the workflow.",
    "adhoc_jumpto_parallel_split_branch_removed" -> "A branch of the parallel split has been removed.",
    "adhoc_jumpto_parallel_split_branch_added" -> "A branch has been added to the parallel split.",
    "cant_lock_workflow_definition_locked" -> "The workflow definition is locked already.",
    "cant_unlock_workflow_definition_not_locked" -> "The workflow definition is not locked.",
    "cant_instantiate_workflow_definition_locked" -> "The workflow cannot be started: its definition is locked.",
    "cant_instantiate_workflow_sub_workflow_definition_locked" -> "The sub-workflow {1} cannot be started: its definition is locked.",
    "cant_notify_workflow_wrong_state" -> "A workflow in state {1} cannot be notified."
  ).map { case (key, text) => s"dravivo.platform.workflows.$key" -> text }
}
