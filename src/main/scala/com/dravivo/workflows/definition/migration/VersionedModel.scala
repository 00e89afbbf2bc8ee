/*
 * Converts a WorkflowModel's graph of activity definitions into an immutable WorkflowModelVersion,
 * a SeqMap from activity id to a small activity record that holds the ids of its successors
 * instead of objects. VersionedModel.apply walks the definitions from the start activity, and the
 * version then answers graph questions on that map: next and previous activities, the split a
 * merge belongs to, and the end states of split branches. calculateHash walks the same graph from
 * the start and yields a SHA-1 digest in Base64 over ids, type names and path ids.
 */
package com.dravivo.workflows.definition.migration

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.{Base64, UUID}

import com.dravivo.workflows.definition.{SingleOutgoingWorkflowActivityDefinition, WorkflowActivityDefinition, WorkflowModel}
import com.dravivo.workflows.definition.activities.{
  OutcomeBasedActivityDefinition,
  OutcomeBasedFlow,
  ParallelSplitActivityDefinition,
  UserTaskActivityDefinition,
  UserTaskInputCompletion
}

import scala.collection.immutable.SeqMap

object VersionedModel {

  def apply(model: WorkflowModel, entityNameToId: String => UUID): WorkflowModelVersion = {
    // Collects every converted activity; it is prepended to after each conversion, so it ends up
    // in reverse order of completion.
    var activities = List.empty[ModelVersionActivity]
    // Converts depth-first and post-order: successors, outcome targets, branch targets and the
    // merge are converted before their owner, so the owner can store their modelIDs.
    def toMiniActivity(definition: WorkflowActivityDefinition): ModelVersionActivity = {
      val result = definition match {
        case outcomeBased: OutcomeBasedActivityDefinition =>
          OutcomeBasedVersionActivity(
            outcomeBased.id,
            outcomeBased.typeName,
            outcomeBased.caption,
            outcomeBased.outgoingFlows.map { o: OutcomeBasedFlow => Outcome(o.id, o.describe, toMiniActivity(o.next).modelID) },
            outcomeBased.merge.map(toMiniActivity(_).modelID),
            Some(outcomeBased).collect { case task: UserTaskActivityDefinition => task.taskCompletion }
          )
        case parallelSplit: ParallelSplitActivityDefinition =>
          ParallelSplitVersionActivity(parallelSplit.id,
                                       parallelSplit.typeName,
                                       parallelSplit.caption,
                                       parallelSplit.branches.map(b => ParallelBranch(b.id, toMiniActivity(b.next).modelID)),
                                       parallelSplit.merge.map(toMiniActivity(_).modelID))
        case singleOutgoing: SingleOutgoingWorkflowActivityDefinition =>
          NormalVersionActivity(singleOutgoing.id, singleOutgoing.typeName, singleOutgoing.caption, toMiniActivity(singleOutgoing.next).modelID)
        // Any definition that matches none of the earlier cases becomes an end state, and its
        // successors are not followed.
        case other: WorkflowActivityDefinition =>
          EndStateVersionActivity(other.id, other.typeName, other.caption)
      }

      // Records the result on every visit, including repeated visits to the same activity.
      activities ::= result
      result
    }

    // Only activities reachable from the start activity are converted, so unreachable model
    // activities never reach the version.
    val startMiniActivity = toMiniActivity(model.startActivity)
    // An activity reached by several paths is converted once per path, and those copies share a
    // modelID, so the map keeps one. The map follows the model's order of activities.
    val byId = activities.map(a => a.modelID -> a).toMap
    // For model ids [A, B, C] and converted keys {C, A, D}, the distinct concatenation is [A, B,
    // C, D], and B is dropped because it was not converted, giving [A, C, D].
    val ordered = (model.activities.map(_.id) ++ byId.keys).distinct.flatMap(id => byId.get(id).map(id -> _))
    // The context entity's name is resolved to its id through the caller's function.
    WorkflowModelVersion(entityNameToId(model.contextEntity), SeqMap.from(ordered), startMiniActivity.modelID)
  }

  case class WorkflowModelVersion(contextEntityId: UUID,
                                  private[migration] val activities: SeqMap[UUID, ModelVersionActivity],
                                  private[migration] val startId: UUID) {

    /**
     * The start id always comes from a converted activity in apply, so this lookup finds it there.
     */
    def start: ModelVersionActivity = activities(startId)

    def find(id: UUID): Option[ModelVersionActivity] = activities.get(id)

    /**
     * Throws NoSuchElementException for an unknown id, whereas find returns None.
     */
    def get(id: UUID): ModelVersionActivity = activities(id)

    def allActivities: Iterable[ModelVersionActivity] = activities.values

    /**
     * When several activities point at this one, the first in model order is returned.
     */
    def definedPrevious(activity: ModelVersionActivity): List[ModelVersionActivity] =
      activities.values
        .find {
          case x: NormalVersionActivity        => x.next == activity.modelID
          case y: ParallelSplitVersionActivity => y.branches.exists(_.next == activity.modelID) || y.merge.contains(activity.modelID)
          case z: OutcomeBasedVersionActivity  => z.outcomes.exists(i => i.next == activity.modelID)
          case _: ModelVersionActivity         => false
        }.toList

    def findSplitIfIsMerge(activity: ModelVersionActivity): Option[ParallelSplitVersionActivity] =
      // Returns the first split, in map order, that names this activity as its merge.
      activities.values.collectFirst { case split: ParallelSplitVersionActivity if split.merge.contains(activity.modelID) => split }

    def isSplitMerge(activity: ModelVersionActivity): Boolean = findSplitIfIsMerge(activity).isDefined

    def previous(activity: ModelVersionActivity): List[ModelVersionActivity] = {
      (activities.values flatMap {
        case act: ParallelSplitVersionActivity if act.branches.exists(_.next == activity.modelID) => List(act)
        // A merge point's predecessors are the end states of the split's branches rather than the
        // split itself.
        case act: ParallelSplitVersionActivity if act.merge.contains(activity.modelID)            => findBranchStoppersOrSplit(act)
        case act: OutcomeBasedVersionActivity if act.outcomes.exists(i => i.next == activity.modelID) =>
          List(act)
        case act: NormalVersionActivity if act.next == activity.modelID => List(act)
        case _                                                          => Nil
      }).toList
    }

    // Collects the end states reached from each branch of the split, or the split itself when it has no branches.
    private def findBranchStoppersOrSplit(activity: ParallelSplitVersionActivity): List[ModelVersionActivity] = {
      if (activity.branches.isEmpty) {
        List(activity)
      } else {
        activity.branches.flatMap { branch =>
          // Throws if a branch points at an id that is not in the map.
          val branchStart = activities(branch.next)
          collectEndActivitiesInSplitBranch(branchStart)
        }
      }
    }

    /**
     * Follows next recursively until end states are reached. Because next includes a nested
     * split's merge, ends reached through both a branch and the merge appear once per path.
     */
    def collectEndActivitiesInSplitBranch(a: ModelVersionActivity): List[ModelVersionActivity] = {
      a match {
        case e: EndStateVersionActivity => List(e)
        case _                          => next(a).flatMap { x =>
          collectEndActivitiesInSplitBranch(x)
        }
      }
    }

    def next(activity: ModelVersionActivity): List[ModelVersionActivity] =
      activity match {
        case _: EndStateVersionActivity                 => List()
        case normal: NormalVersionActivity              => List(activities(normal.next))
        case parallelSplit: ParallelSplitVersionActivity =>
          // Branch targets come first, in branch order, followed by the merge target if there is
          // one.
          parallelSplit.branches.map(_.next).map(activities) ::: parallelSplit.merge.toList.map(activities)
        case outcomeBased: OutcomeBasedVersionActivity => outcomeBased.outcomes.map(_.next).map(activities)
      }

    def calculateHash(): String = {
      // MessageDigest has no String overload of update, so this class adds one that encodes the
      // string as UTF-8.
      implicit class DigestOps(digest: MessageDigest) {
        def update(data: String): Unit = digest.update(data.getBytes(StandardCharsets.UTF_8))

        def digestAsBase64String: String = Base64.getEncoder.encodeToString(digest.digest())
      }

      val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
      digest.update(s"context-ID: $contextEntityId")

      def updateDigest(activity: ModelVersionActivity): Unit = {
        digest.update(s"ID: ${activity.modelID}")
        // Captions are not hashed, so renaming an activity leaves the hash unchanged, while
        // changing an id or type name changes it.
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
              // Prepending the successor makes the walk depth-first; an activity reached by
              // several paths is hashed once per path.
              run(activities(n.next) :: remain)
            case p: ParallelSplitVersionActivity =>
              updateDigest(p)
              // All branch subgraphs are hashed before the merge subgraph, and before the siblings
              // still waiting in remain.
              run(p.branches.map(n => activities(n.next)) ::: p.merge.toList.map(activities) ::: remain)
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

  /**
   * An activity with several outgoing paths, which may come together again in its merge.
   */
  sealed trait MultiOutcomeVersionActivity extends ModelVersionActivity {
    def paths: List[VersionPath]

    def merge: Option[UUID]
  }

  case class ParallelSplitVersionActivity(modelID: UUID,
                                          typeName: String,
                                          caption: String,
                                          branches: List[ParallelBranch],
                                          merge: Option[UUID])
      extends MultiOutcomeVersionActivity {
    /**
     * Narrows the inherited paths to ParallelBranch.
     */
    def paths: List[ParallelBranch] = branches
  }

  case class OutcomeBasedVersionActivity(modelID: UUID,
                                         typeName: String,
                                         caption: String,
                                         outcomes: List[Outcome],
                                         merge: Option[UUID],
                                         taskCompletion: Option[UserTaskInputCompletion])
      extends MultiOutcomeVersionActivity {
    def paths: List[Outcome] = outcomes

    /**
     * Outcomes that share a description collapse into one name.
     */
    def outcomeNames: Set[String] = outcomes.map(_.description).toSet
  }

  sealed trait VersionPath {
    def modelId: UUID

    def next: UUID
  }

  case class Outcome(modelId: UUID, description: String, next: UUID) extends VersionPath

  /**
   * A branch has no description, unlike an Outcome.
   */
  case class ParallelBranch(modelId: UUID, next: UUID) extends VersionPath

}
