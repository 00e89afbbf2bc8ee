/*
 * Builds a snapshot of a project's workflow model from a ProjectModelStore once, when the object
 * is constructed. It gathers the documents of every module, keeps the ModelWorkflow ones as
 * `workflows`, and loads the workflow settings part, failing construction if that part is missing.
 * It also resolves a fixed set of workflow message keys into TranslatableDefinition values through
 * the store's system text key mapping. Only `entityToID` reads the store again on each call.
 */
package com.dravivo.workflows.external.runtimeintegration

import java.util.UUID

import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows.ModelWorkflow

class WorkflowsModel(private val modelStore: ProjectModelStore) {
  private val modules = modelStore.getComponentStore.modules
  /**
   * The lazy view is forced into a Vector once, so the module documents are walked a single time
   * and `workflows` keeps their order.
   */
  private val allDocuments = modules.view.flatMap(_.allDocuments()).toVector
  val workflows: Seq[ModelWorkflow] = allDocuments.collect { case w: ModelWorkflow => w }
  /**
   * Construction throws DravivoRuntimeException here if the project has no
   * ModelWorkflowsProjectSettingsPart, so no instance exists without settings.
   */
  val settings: ModelWorkflowsProjectSettingsPart = modelStore.getProjectSettings.part[ModelWorkflowsProjectSettingsPart].getOrElse(throw new DravivoRuntimeException("Could not find workflow settings in project"))

  /**
   * These vals are initialized top to bottom during construction. getTranslatableDefinition reads
   * only the constructor's `modelStore`, so no half-initialized field is used, and each key is
   * looked up once.
   */
  val cantOpenWorkflowAdminPageWorkflowNotFound:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_open_workflow_admin_page_workflow_not_found")
  val cantOpenWorkflowAdminPagePageNotProvided:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_open_workflow_admin_page_page_not_provided")
  val cantOpenWorkflowAdminPageDefinitionNotFound:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_open_workflow_admin_page_definition_not_found")
  val cantOpenTaskAssignedToSomeoneElse:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_open_task_assigned_to_someone_else")
  val cantOpenTaskDoesNotExist:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_open_task_does_not_exist")
  val cantCompleteTaskNotAssignedToYou:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_complete_task_not_assigned_to_you")
  val cantCompleteTaskGeneric:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_complete_task_generic")
  val adhocJumpToParallelSplitRemoved:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.adhoc_jumpto_parallel_split_removed")
  val adhocJumpToParallelSplitBranchRemoved:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.adhoc_jumpto_parallel_split_branch_removed")
  val adhocJumpToParallelSplitBranchAdded:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.adhoc_jumpto_parallel_split_branch_added")
  val cantLockWorkflowDefinitionAlreadyLocked:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_lock_workflow_definition_locked")
  val cantUnlockWorkflowDefinitionNotLocked:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_unlock_workflow_definition_not_locked")
  val cantInstantiateWorkflowDefinitionLocked:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_instantiate_workflow_definition_locked")
  val cantInstantiateWorkflowSubWorkflowDefinitionLocked:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_instantiate_workflow_sub_workflow_definition_locked")
  val cantNotifyWorkflowWrongState:TranslatableDefinition = getTranslatableDefinition("dravivo.platform.workflows.cant_notify_workflow_wrong_state")

  /**
   * Reads the component store on every call rather than a cached copy. An unknown name such as
   * "Order" throws with "Could not find entity with name 'Order'".
   */
  def entityToID(entity: String): UUID = modelStore.getComponentStore.entities.get(entity).map(_.dataStorageGuid).getOrElse(throw new DravivoRuntimeException(s"Could not find entity with name '$entity'"))

  private def getTranslatableDefinition(key: String): TranslatableDefinition = {
    // Pairs the key with whatever the mapping's `get` returns, so callers keep both the key and
    // its mapped value.
    new TranslatableDefinition(key, modelStore.getSystemTextKeyMapping.get(key))
  }
}
