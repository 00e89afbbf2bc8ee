/*
 * Translates a user task's completion mode between three forms: the five case objects used in
 * code, the enumeration stored on the task entity, and the input-completion setting of a workflow
 * definition. The two `from` overloads read the stored value or the definition into a case object,
 * and `unapply` turns a case object back into the stored value so the repository can save it.
 */
package com.dravivo.workflows.tasks

import com.dravivo.workflows.definition.activities.{ConsensusInputCompletionCriteria, MajorityInputCompletionCriteria, MultiInputCompletion, SingleInputCompletion, ThresholdInputCompletionCriteria, UserTaskInputCompletion, VetoInputCompletionCriteria}
import com.dravivo.workflows.tasks.domainmodel.UserTaskEntity

sealed trait UserTaskCompletionType {
  /**
   * Compares by reference against the `Single` case object, so exactly one of the five objects is
   * single.
   */
  def isSingle: Boolean = this == UserTaskCompletionType.Single
  /**
   * Anything other than Single counts as multi, so Veto, Consensus, Majority and Threshold all
   * return true.
   */
  def isMulti: Boolean = !this.isSingle
}

object UserTaskCompletionType {

  case object Single extends UserTaskCompletionType
  case object Veto extends UserTaskCompletionType
  case object Consensus extends UserTaskCompletionType
  case object Majority extends UserTaskCompletionType
  case object Threshold extends UserTaskCompletionType

  /**
   * Maps one enumeration value to one case object; any enumeration value without a case here
   * raises a MatchError.
   */
  def from(completionType: UserTaskEntity.UserTaskCompletionType.Value): UserTaskCompletionType = {
    completionType match {
      case UserTaskEntity.UserTaskCompletionType.Single => UserTaskCompletionType.Single
      case UserTaskEntity.UserTaskCompletionType.Veto => UserTaskCompletionType.Veto
      case UserTaskEntity.UserTaskCompletionType.Consensus => UserTaskCompletionType.Consensus
      case UserTaskEntity.UserTaskCompletionType.Majority => UserTaskCompletionType.Majority
      case UserTaskEntity.UserTaskCompletionType.Threshold => UserTaskCompletionType.Threshold
    }
  }

  /**
   * A single-input setting gives `Single`; for a multi-input setting the runtime class of its
   * criteria, the second field, decides the type and the first field is ignored.
   */
  def from(inputCompletion: UserTaskInputCompletion): UserTaskCompletionType = {
    inputCompletion match {
      case _: SingleInputCompletion => UserTaskCompletionType.Single
      case MultiInputCompletion(_, _: ConsensusInputCompletionCriteria) => UserTaskCompletionType.Consensus
      case MultiInputCompletion(_, _: VetoInputCompletionCriteria) => UserTaskCompletionType.Veto
      case MultiInputCompletion(_, _: MajorityInputCompletionCriteria) => UserTaskCompletionType.Majority
      case MultiInputCompletion(_, _: ThresholdInputCompletionCriteria) => UserTaskCompletionType.Threshold
    }
  }

  /**
   * Always yields `Some`, so a pattern such as `val UserTaskCompletionType(x) = t` never fails;
   * for example, `Majority` gives the stored `Majority` value.
   */
  def unapply(completionType: UserTaskCompletionType): Option[UserTaskEntity.UserTaskCompletionType.Value] = {
    completionType match {
      case Single => Some(UserTaskEntity.UserTaskCompletionType.Single)
      case Veto => Some(UserTaskEntity.UserTaskCompletionType.Veto)
      case Consensus => Some(UserTaskEntity.UserTaskCompletionType.Consensus)
      case Majority => Some(UserTaskEntity.UserTaskCompletionType.Majority)
      case Threshold => Some(UserTaskEntity.UserTaskCompletionType.Threshold)
    }
  }
}
