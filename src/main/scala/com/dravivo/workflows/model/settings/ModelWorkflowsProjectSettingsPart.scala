package com.dravivo.workflows.model.settings

import com.dravivo.workflows.model.workflows.ModelMicroflowBasedEvent

/**
 * The project's workflow settings: the qualified name of the user entity, and the state-change
 * handlers used when a workflow sets none of its own.
 */
case class ModelWorkflowsProjectSettingsPart(userEntity: String,
                                             workflowOnStateChangeEvent: Option[ModelMicroflowBasedEvent],
                                             usertaskOnStateChangeEvent: Option[ModelMicroflowBasedEvent])
