package com.dravivo.workflows.definition

object WorkflowDefinitionUtils {
  def collectActivityDefinitions(
      activity: WorkflowActivityDefinition): List[WorkflowActivityDefinition] =
    go(activity)

  // Branches of a multi-outgoing activity stop at its merge activity, which is then collected once after them.
  private def go(a: WorkflowActivityDefinition,
                 stopAt: List[WorkflowActivityDefinition] =
                   List.empty): List[WorkflowActivityDefinition] = a match {
    // A branch ends on reaching a merge; the enclosing multi-outgoing case collects that merge
    // once.
    case _ if stopAt.contains(a) => List.empty
    case d: SingleOutgoingWorkflowActivityDefinition =>
      d :: go(d.next, stopAt)
    case m: MultiOutgoingWorkflowActivityDefinition =>
      m :: (m.next.flatMap(n => go(n, m.merge.toList ::: stopAt)) ::: m.merge.toList
        .flatMap(n => go(n, stopAt)))
    // Activities with no outgoing link end the walk here.
    case d => List(d)
  }
}
