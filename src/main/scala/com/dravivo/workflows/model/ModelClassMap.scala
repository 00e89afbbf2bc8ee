/*
 * Turns a fixed list of model classes into one immutable lookup table keyed by simple class name,
 * built once when the object is first used and read through the classes field, so a new model
 * class is only found by name once it is added to the list below.
 */
package com.dravivo.workflows.model

import com.dravivo.workflows.model.microflows._
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows._

/**
 * The plug-in's model classes by simple name, so the host can build model objects by type name.
 */
object ModelClassMap {
  /**
   * Each key is Class.getSimpleName with no package, so classOf[ModelUserTask] is stored under
   * "ModelUserTask". toMap keeps the last pair for a repeated key, so two classes that share a
   * simple name would leave only the later one in the map. A class left out of the list has no
   * entry: looking it up with apply throws NoSuchElementException, while get returns None.
   */
  val classes: Map[String, Class[_]] = List[Class[_]](
    classOf[ModelWorkflowsProjectSettingsPart],
    classOf[ModelWorkflow],
    classOf[ModelWorkflowParameter],
    classOf[ModelFlow],
    classOf[ModelCallWorkflowActivity],
    classOf[ModelUserTask],
    classOf[ModelCallMicroflowTask],
    classOf[ModelExclusiveSplitActivity],
    classOf[ModelParallelSplitActivity],
    classOf[ModelJumpToActivity],
    classOf[ModelEndWorkflowActivity],
    classOf[ModelWaitForNotificationActivity],
    classOf[ModelEnumerationValueConditionOutcome],
    classOf[ModelBooleanConditionOutcome],
    classOf[ModelVoidConditionOutcome],
    classOf[ModelUserTaskOutcome],
    classOf[ModelParallelSplitOutcome],
    classOf[ModelEmptyUserSource],
    classOf[ModelXPathBasedUserSource],
    classOf[ModelMicroflowBasedUserSource],
    classOf[ModelNoEvent],
    classOf[ModelMicroflowBasedEvent],
    classOf[ModelMicroflowCallParameterMapping],
    classOf[ModelPageReference],
    classOf[ModelPageParameterMapping],
    classOf[ModelSingleInputCompletion],
    classOf[ModelMultiInputCompletion],
    classOf[ModelConsensusCompletionCriteria],
    classOf[ModelMajorityCompletionCriteria],
    classOf[ModelThresholdCompletionCriteria],
    classOf[ModelVetoCompletionCriteria],
    classOf[ModelAllUserInput],
    classOf[ModelAbsoluteAmountUserInput],
    classOf[ModelPercentageAmountUserInput],
    classOf[ModelWorkflowDefinitionNameSelection],
    classOf[ModelWorkflowDefinitionObjectSelection],
    classOf[ModelApplyJumpToOptionAction],
    classOf[ModelGenerateJumpToOptionsAction],
    classOf[ModelGetWorkflowDataAction],
    classOf[ModelLockWorkflowAction],
    classOf[ModelNotifyWorkflowAction],
    classOf[ModelOpenUserTaskAction],
    classOf[ModelOpenWorkflowAction],
    classOf[ModelSetTaskOutcomeAction],
    classOf[ModelUnlockWorkflowAction],
    classOf[ModelWorkflowCallAction],
    classOf[ModelWorkflowOperationAction],
    classOf[ModelAbortOperation],
    classOf[ModelRestartOperation],
    classOf[ModelContinueOperation],
    classOf[ModelPauseOperation],
    classOf[ModelUnpauseOperation],
    classOf[ModelRetryOperation]
  ).map(c => c.getSimpleName -> c).toMap
}
