/*
 * Holds the user-facing message texts for refused or changed workflow actions, one field per
 * situation, each able to render itself with or without translation.
 */
package com.dravivo.workflows.external

/**
 * Every field is required, so constructing this needs a text for each message; the generated copy
 * method can replace a single one.
 */
case class TranslatableTexts(
  cantOpenWorkflowAdminPageWorkflowNotFound: TranslatableText,
  cantOpenWorkflowAdminPagePageNotProvided: TranslatableText,
  cantOpenWorkflowAdminPageDefinitionNotFound: TranslatableText,
  cantOpenTaskAssignedToSomeoneElse: TranslatableText,
  cantOpenTaskDoesNotExist: TranslatableText,
  cantCompleteTaskNotAssignedToYou: TranslatableText,
  cantCompleteTaskGeneric: TranslatableText,
  adhocJumpToParallelSplitRemoved: TranslatableText,
  adhocJumpToParallelSplitBranchRemoved: TranslatableText,
  adhocJumpToParallelSplitBranchAdded: TranslatableText,
  cantLockWorkflowDefinitionAlreadyLocked: TranslatableText,
  cantUnlockWorkflowDefinitionNotLocked: TranslatableText,
  cantInstantiateWorkflowDefinitionLocked: TranslatableText,
  cantInstantiateWorkflowSubWorkflowDefinitionLocked: TranslatableText,
  cantNotifyWorkflowWrongState: TranslatableText
)

trait TranslatableText {
  /**
   * Both methods take the same variable argument list, so a caller can pass identical arguments
   * whether or not a context is available.
   */
  def translate(context: ExecutionContext, args: Any*): String
  def untranslated(args: Any*): String
}
