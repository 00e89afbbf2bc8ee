// Stand-in for the host runtime (not the product): the runtime core.
package com.dravivo.core.internal

import scala.jdk.CollectionConverters._

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{InternalCore, QueuedCall}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IDataType

trait ICore {
  /** A new context of the system session, with no transaction yet. */
  def createSystemContext(): IContext
  def getLogger(name: String): ILogNode
  /** The object as the context sees it, or null. */
  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject
  /** The objects reached over one association, from its owner or from its target. */
  def retrieveByPath(context: IContext, obj: IDravivoObject, path: String): java.util.List[IDravivoObject]
  /** A new object, not committed yet. */
  def instantiate(context: IContext, entityName: String): IDravivoObject
  /** Stores the objects in the context's transaction, or at once when none is open. */
  def commit(context: IContext, objects: java.util.List[IDravivoObject]): Unit
  /** Deletes the objects in the context's transaction, or at once when none is open. */
  def delete(context: IContext, objects: java.util.List[IDravivoObject]): Unit
  /** The text with id textId, with {1}, {2}, ... replaced by args(1), args(2), ...; null for an unknown id. */
  def getInternationalizedString(context: IContext, textId: String, args: Any*): String
  def userActionCall(actionName: String): UserActionCall
  /** A call of the microflow with this qualified name. */
  def microflowCall(microflowName: String): MicroflowCall
  /** The declared return type of the microflow. */
  def getReturnType(microflowName: String): IDataType
  def getConfiguration: RuntimeConfiguration
  /** The identifier of an object id as the client sends it: the decimal id. */
  def createDravivoIdentifier(guid: String): IDravivoIdentifier
}

/** A call of a registered action. */
final class UserActionCall private[dravivo] (actionName: String, params: Vector[AnyRef]) {
  def withParams(parameters: AnyRef*): UserActionCall = new UserActionCall(actionName, parameters.toVector)

  /** Queues the call; it becomes runnable when the context's transaction commits. */
  def executeInBackground(context: IContext, queueName: String): Unit =
    Context.of(context).schedule(QueuedCall(queueName, actionName, params))
}

/** A call of a microflow, with parameters named by the last segment of their model name. */
final class MicroflowCall private[dravivo] (core: InternalCore, microflowName: String, ownTransaction: Boolean, params: Map[String, Any]) {
  /** false: run in the caller's transaction; true (the default): in a nested one, rolled back on failure. */
  def inTransaction(inTransaction: Boolean): MicroflowCall = new MicroflowCall(core, microflowName, inTransaction, params)

  def withParams(parameters: java.util.Map[String, _]): MicroflowCall =
    new MicroflowCall(core, microflowName, ownTransaction, parameters.asScala.toMap)

  /** The microflow's result: null, a String (for enumerations, the identifier), a Boolean, an object, a list, ... */
  def execute(context: IContext): AnyRef = core.runMicroflow(context, microflowName, params, ownTransaction)
}

/** Runtime settings. */
class RuntimeConfiguration private[dravivo] () {
  private var enableGuestLogin = false

  def getEnableGuestLogin: Boolean = enableGuestLogin

  /** Host side: turns guest login on or off. */
  def setEnableGuestLogin(enabled: Boolean): Unit = enableGuestLogin = enabled
}
