/*
 * Builds a runnable workflow definition from a parsed workflow model and keeps track of its
 * versions. The factory turns the model's flow into a chain of activity definitions that ends in
 * an implicit end activity. It wraps that chain in a WorkflowModel with parsed templates and
 * expressions, and seeds the definition with a single unpersisted version. WorkflowDefinition then
 * looks up versions by id and walks back through each version's previous link. WorkflowModel
 * flattens the activity graph once, so every later lookup or predecessor search scans a list.
 */
package com.dravivo.workflows.definition

import java.util.UUID

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.WorkflowDefinitionUtils._
import com.dravivo.workflows.definition.activities.{ImplicitEndWorkflowActivityDefinition, MicroflowCallSettings, StartWorkflowActivityDefinition, UserTaskActivityDefinition}
import com.dravivo.workflows.definition.migration.VersionedModel
import com.dravivo.workflows.definition.migration.VersionedModel.{ModelVersionActivity, WorkflowModelVersion}
import com.dravivo.workflows.external._
import com.dravivo.workflows.model.workflows

class WorkflowDefinitionFactory(activityDefinitionFactory: WorkflowActivityDefinitionFactory,
                                templateParser: TemplateParser,
                                expressionParser: ExpressionParser,
                                defaultOnStateChangeHandler: Option[MicroflowCallSettings] = None) {

  def create(model: workflows.ModelWorkflow, entityNameToId: String => UUID): WorkflowDefinition = {
    // The implicit end activity is passed in as the continuation, so the last activity of the flow
    // always has a successor.
    val firstActivity = activityDefinitionFactory.create(model, model.flow, new ImplicitEndWorkflowActivityDefinition(model.id))

    val workflowModel = WorkflowModel(
      title = model.title,
      name = TextTemplate(templateParser, expressionParser, model.workflowName),
      description = TextTemplate(templateParser, expressionParser, model.workflowDescription),
      dueDate = model.dueDate.filter(_.nonEmpty).map(expressionParser.parse),
      adminPage = Page(expressionParser, model.adminPage),
      contextEntity = model.parameter.entity,
      startActivity = StartWorkflowActivityDefinition(model.id, firstActivity),
      onStateChanged = model.workflowOnStateChangeEvent.map(MicroflowCallSettings(expressionParser, _)).orElse(defaultOnStateChangeHandler)
    )

    val currentVersion = WorkflowVersion(VersionedModel(workflowModel, entityNameToId))

    // A new definition holds exactly one version, which is both its only map entry and the current
    // id. It starts unlocked with an empty id mapping, so calling id throws until a mapping for
    // modelId is supplied.
    WorkflowDefinition(model.qualifiedName, model.id, workflowModel, Map(currentVersion.id -> currentVersion), currentVersion.id, locked = false)
  }

}

case class WorkflowDefinition(qualifiedName: String,
                              modelId: UUID,
                              currentModel: WorkflowModel,
                              private val versionMap: Map[EntityId, WorkflowVersion],
                              private val currentVersionId: EntityId,
                              locked: Boolean,
                              private [definition] val idMapping: Map[UUID, EntityId] = Map.empty) {

  // Checking that the current id is present means versionMap(currentVersionId) in version.current
  // cannot throw.
  require(versionMap.nonEmpty && versionMap.contains(currentVersionId))

  def id: EntityId = idMapping.getOrElse(modelId, throw new IllegalStateException("Workflow is not persisted yet!"))
  def taskDefinitions: List[WorkflowUserTaskDefinition] = currentModel.taskDefinitions

  override def toString(): String = s"${currentModel.title} (ID: ${idMapping.getOrElse(modelId, "not persisted")} [$qualifiedName])"

  object version {
    val current: WorkflowVersion = versionMap(currentVersionId)
    /**
     * The list runs newest first, with the current version followed by its chain of previous
     * versions, for example v3, v2, v1. A previous id that is missing from the map throws
     * NoSuchElementException.
     */
    def all: List[WorkflowVersion] = versionsFrom(currentVersionId)

    private def versionsFrom(id: EntityId): List[WorkflowVersion] = {
      val version = versionMap(id)
      version :: version.previous.toList.flatMap(versionsFrom)
    }

    def findVersion(versionId: EntityId): WorkflowVersion = {
      versionMap.getOrElse(versionId, throw new DravivoRuntimeException(s"Cannot find version with id: $versionId"))
    }

    def findActivityInVersion(versionId: EntityId, activityId: UUID): Option[ModelVersionActivity] = {
      findVersion(versionId).model.find(activityId)
    }

    def getActivityInVersion(versionId: EntityId, activityId: UUID): ModelVersionActivity = {
      // Unlike findActivityInVersion, this leaves the handling of a missing activity to the
      // model's get. An unknown versionId throws DravivoRuntimeException in both methods.
      findVersion(versionId).model.get(activityId)
    }
  }
}

case class WorkflowVersion(versionHash: String,
                           model: WorkflowModelVersion,
                           previous: Option[EntityId],
                           id: EntityId)

object WorkflowVersion {
  /**
   * A fresh version has no predecessor and an unpersisted id, and its hash is computed from the
   * model.
   */
  def apply(model: WorkflowModelVersion): WorkflowVersion = WorkflowVersion(model.calculateHash, model, None, new UnpersistedEntityId)
}

case class WorkflowModel(title: String,
                         name: TextTemplate,
                         description: TextTemplate,
                         dueDate: Option[Expression],
                         adminPage: Option[Page],
                         contextEntity: String,
                         startActivity: StartWorkflowActivityDefinition,
                         onStateChanged: Option[MicroflowCallSettings] = None) {

  /**
   * This list is computed once at construction, and every lookup below scans it.
   */
  val activities: List[WorkflowActivityDefinition] = collectActivityDefinitions(startActivity)

  def findActivity(p: WorkflowActivityDefinition => Boolean): Option[WorkflowActivityDefinition] = {
    collectFirstActivity { case activity if p(activity) => activity }
  }

  def collectFirstActivity[B](pf: PartialFunction[WorkflowActivityDefinition, B]): Option[B] = {
    activities.collectFirst(pf)
  }

  def taskDefinitions: List[WorkflowUserTaskDefinition] = {
    activities.collect{
      case uta: UserTaskActivityDefinition => uta.taskDefinition
    }
  }

  def previous(activity: WorkflowActivityDefinition): List[WorkflowActivityDefinition] = {
    def next(a: WorkflowActivityDefinition): List[WorkflowActivityDefinition] = {
      a match {
        case o: SingleOutgoingWorkflowActivityDefinition => o.next :: Nil
        case o: MultiOutgoingWorkflowActivityDefinition => o.next
        case _ => Nil
      }
    }

    // Predecessors are found by checking every activity whose outgoing targets contain the given
    // one, compared by equality. Activities of other shapes add no edges, and the cost grows with
    // the number of activities.
    activities.filter(next(_).contains(activity))
  }
}
