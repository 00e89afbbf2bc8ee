package com.dravivo.workflows.definition.migration

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.{Base64, UUID}

import com.dravivo.workflows.definition.{SingleOutgoingWorkflowActivityDefinition, WorkflowActivityDefinition, WorkflowModel}
import com.dravivo.workflows.definition.activities.{
  OutcomeBasedActivityDefinition,
  OutcomeBasedFlow,
  ParallelSplitActivityDefinition
}

object VersionedModel {

  def apply(model: WorkflowModel, contextId: UUID): WorkflowModelVersion = {
    var activities = List.empty[ModelVersionActivity]
    // Recursion follows every outgoing link without tracking visited nodes, so the model must be
    // acyclic or this never returns.
    def toMiniActivity(definition: WorkflowActivityDefinition): ModelVersionActivity = {
      val result = definition match {
        case other: OutcomeBasedActivityDefinition =>
          OutcomeBasedVersionActivity(
            other.id,
            other.name,
            other.caption,
            other.outgoingFlows.map { o: OutcomeBasedFlow => Outcome(o.id, o.describe, toMiniActivity(o.next).modelID) }
          )
        case other: ParallelSplitActivityDefinition =>
          ParallelSplitVersionActivity(other.id,
                                       other.name,
                                       other.caption,
                                       other.branches.map(b => ParallelBranch(b.id, toMiniActivity(b.next).modelID)),
                                       toMiniActivity(other.merge).modelID)
        case other: SingleOutgoingWorkflowActivityDefinition =>
          NormalVersionActivity(other.id, other.name, other.caption, toMiniActivity(other.next).modelID)
        // Any definition not matched above becomes an end state, so the cases must stay in this
        // order.
        case other: WorkflowActivityDefinition =>
          EndStateVersionActivity(other.id, other.name, other.caption)
      }

      activities ::= result
      result
    }

    val startMiniActivity = toMiniActivity(model.startActivity)
    // An activity reached by several paths is converted once per path, and those copies share a
    // modelID, so the map keeps one.
    WorkflowModelVersion(contextId, activities.map(a => a.modelID -> a).toMap, startMiniActivity.modelID)
  }

  case class WorkflowModelVersion(contextModelId: UUID,
                                  private[migration] val activities: Map[UUID, ModelVersionActivity],
                                  private[migration] val startId: UUID) {

    def start: ModelVersionActivity = activities(startId)

    def find(id: UUID): Option[ModelVersionActivity] = activities.get(id)

    /**
     * When several activities point at this one, which one is returned depends on map iteration
     * order.
     */
    def definedPrevious(activity: ModelVersionActivity): Option[ModelVersionActivity] =
      activities.values
        .find {
          case x: NormalVersionActivity        => x.next == activity.modelID
          case y: ParallelSplitVersionActivity => y.branches.exists(_.next == activity.modelID) || y.merge == activity.modelID
          case z: OutcomeBasedVersionActivity  => z.outcomes.exists(i => i.next == activity.modelID)
          case _: ModelVersionActivity         => false
        }

    def previous(activity: ModelVersionActivity): List[ModelVersionActivity] = {
      (activities.values flatMap {
        case act: ParallelSplitVersionActivity if act.branches.exists(_.next == activity.modelID) => List(act)
        // Into a merge, the predecessors are the end states of its branches rather than the split
        // itself.
        case act: ParallelSplitVersionActivity if act.merge == activity.modelID                   => findBranchStoppersOrSplit(act)
        case act: OutcomeBasedVersionActivity if act.outcomes.exists(i => i.next == activity.modelID) =>
          List(act)
        case act: NormalVersionActivity if act.next == activity.modelID => List(act)
        case _                                                          => Nil
      }).toList
    }

    // Collects the end states reached from each branch of the split, or the split itself when it has no branches.
    private def findBranchStoppersOrSplit(activity: ParallelSplitVersionActivity): List[ModelVersionActivity] = {
      // Follows every path from a branch start until an end state is reached.
      def last(a: ModelVersionActivity): List[ModelVersionActivity] = {
        a match {
          case e: EndStateVersionActivity => List(e)
          case _                          => next(a).flatMap { x =>
            last(x)
          }
        }
      }

      if (activity.branches.isEmpty) {
        List(activity)
      } else {
        activity.branches.flatMap { branch =>
          val branchStart = activities(branch.next)
          last(branchStart)
        }
      }
    }

    def next(activity: ModelVersionActivity): List[ModelVersionActivity] =
      activity match {
        case _: EndStateVersionActivity                 => List()
        case normal: NormalVersionActivity              => List(activities(normal.next))
        case parallelSplit: ParallelSplitVersionActivity =>
          // Branch targets come first and the merge last; a missing ID throws.
          parallelSplit.branches.map(_.next).map(activities) ::: List(activities(parallelSplit.merge))
        case outcomeBased: OutcomeBasedVersionActivity => outcomeBased.outcomes.map(_.next).map(activities)
      }

    /**
     * Only IDs, type names and branch or outcome IDs are hashed, so changing a caption or an
     * outcome description leaves the hash unchanged.
     */
    def calculateHash(): String = {
      implicit class DigestOps(digest: MessageDigest) {
        def update(data: String): Unit = digest.update(data.getBytes(StandardCharsets.UTF_8))

        /**
         * SHA-1 yields 20 bytes, which Base64-encode to a 28-character string.
         */
        def digestAsBase64String: String = Base64.getEncoder.encodeToString(digest.digest())
      }

      val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
      // Hashing the context ID first makes identical graphs under different contexts hash
      // differently.
      digest.update(s"context-ID: $contextModelId")

      def updateDigest(activity: ModelVersionActivity): Unit = {
        digest.update(s"ID: ${activity.modelID}")
        digest.update(s"Type: '${activity.typeName}'")
        activity match {
          case p: ParallelSplitVersionActivity =>
            p.branches.foreach(b => digest.update(s"Branch: ${b.modelId}"))
          case o: OutcomeBasedVersionActivity =>
            o.outcomes.foreach(x => digest.update(s"Outcome: ${x.modelId}"))
          case _ =>
        }
      }

      // Depth-first walk over the model starting at the start activity, feeding each visited activity to the digest.
      def run(list: List[ModelVersionActivity]): Unit = list match {
        case Nil            => ()
        case head :: remain =>
          head match {
            case e: EndStateVersionActivity =>
              updateDigest(e)
              run(remain)
            case n: NormalVersionActivity =>
              updateDigest(n)
              run(activities(n.next) :: remain)
            case p: ParallelSplitVersionActivity =>
              updateDigest(p)
              // Branches are walked before the merge, and the merge before the remaining work.
              run(p.branches.map(n => activities(n.next)) ::: activities(p.merge) :: remain)
            case o: OutcomeBasedVersionActivity =>
              updateDigest(o)
              run(o.outcomes.map(n => activities(n.next)) ::: remain)
          }
      }

      run(List(start))

      digest.digestAsBase64String
    }
  }

  sealed trait ModelVersionActivity {
    def modelID: UUID

    def typeName: String

    def caption: String
  }

  case class EndStateVersionActivity(modelID: UUID, typeName: String, caption: String) extends ModelVersionActivity

  case class NormalVersionActivity(modelID: UUID, typeName: String, caption: String, next: UUID)
      extends ModelVersionActivity

  case class ParallelSplitVersionActivity(modelID: UUID,
                                          typeName: String,
                                          caption: String,
                                          branches: List[ParallelBranch],
                                          merge: UUID)
      extends ModelVersionActivity

  case class OutcomeBasedVersionActivity(modelID: UUID,
                                         typeName: String,
                                         caption: String,
                                         outcomes: List[Outcome])
      extends ModelVersionActivity

  case class Outcome(modelId: UUID, description: String, next: UUID)

  case class ParallelBranch(modelId: UUID, next: UUID)

}
