package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.webui.internal.WebUI
import com.dravivo.workflows.external.runtimeintegration.microflow.RefreshUtility
import com.dravivo.workflows.internal.WorkflowsModule

/**
  * Runtime actions that can be performed on workflows.
  *
  * @param core                     Dravivo Core
  * @param dravivoEntityInstanceFactory creates Java representations of the Dravivo objects in the model.
  */
class WorkflowActions(
    protected override val core: ICore,
    protected override val dravivoEntityInstanceFactory: DravivoEntityInstanceFactory,
    protected override val workflowsModule: WorkflowsModule,
    protected override val refreshUtility: RefreshUtility,
    protected override val webUI: WebUI)
  extends WorkflowWorkflowActions
  with WorkflowUserTaskActions
  with WorkflowOperationActions
  with WorkflowJumpToActions
