/*
 * Maps activity type names to WorkflowActivityType. Hyphens are removed first, five definition
 * names are translated explicitly, and any other name must exactly equal some enum value's
 * getValue.
 */
package com.dravivo.workflows.external.runtimeintegration.publicapi

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.WorkflowActivityType
import com.dravivo.workflows.definition.WorkflowActivityDefinition

trait PublicApiUtils {
  def getActivityType(typeName: String) = {
    // Because hyphens are dropped before any comparison, a hyphenated name and its unhyphenated
    // form map to the same type, and matching stays case-sensitive.
    val activityType = typeName.replaceAll("-", "")
    activityType match {
      // These capitalised names are stable identifiers, so each case compares by equality with the
      // constant and does not bind a new variable.
      case WorkflowActivityDefinition.ParallelSplitBranchStopper => WorkflowActivityType.END_OF_PARALLEL_SPLIT_BRANCH
      case WorkflowActivityDefinition.ParallelSplitMerge => WorkflowActivityType.MERGE_OF_PARALLEL_SPLIT
      case WorkflowActivityDefinition.ExclusiveSplit => WorkflowActivityType.DECISION
      case WorkflowActivityDefinition.JumpTo => WorkflowActivityType.JUMP
      case WorkflowActivityDefinition.UserTaskMultiInput => WorkflowActivityType.MULTI_INPUT_USER_TASK
      // When nothing matches, a DravivoRuntimeException is thrown that names the stripped type, not
      // the original input.
      case _ => WorkflowActivityType.values.find(wat => wat.getValue == activityType).getOrElse {
        throw new DravivoRuntimeException(s"Workflow activity type $activityType could not be mapped")
      }
    }
  }
}
