// Stand-in for the host runtime (not the product): the runtime core, with its object access and task queues.
package com.dravivo.basis.component

import java.util.Date

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import com.dravivo.basis.action.{Context, Session, TransactionState, User}
import com.dravivo.basis.actionmanagement.ActionRegistry
import com.dravivo.basis.objectmanagement.{DataType, DravivoIdentifier, DravivoObject, SchemeManager, StoredObject}
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.internal.{ICore, MicroflowCall, RuntimeConfiguration, UserActionCall}
import com.dravivo.logging.{ILogNode, LogNode}
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IDataType
import com.dravivo.webui.requesthandling.{ClientContext, RuntimeRequest}

/** A microflow of the application: a Scala function of the context and the named parameters. */
private[dravivo] case class RegisteredMicroflow(returnType: DataType, body: (IContext, Map[String, Any]) => Any)

/** A call waiting in a task queue. */
case class QueuedCall(queue: String, action: String, params: Vector[AnyRef])

class InternalCore private[dravivo] (schemeManager: SchemeManager, modelStore: ProjectModelStore) extends ICore {
  private[dravivo] val actionRegistry = new ActionRegistry
  private val configuration = new RuntimeConfiguration
  private val loggers = mutable.Map.empty[String, LogNode]
  private val runnable = mutable.Queue.empty[QueuedCall]
  private val systemSession = new Session(new User("System", null), system = true)
  private val microflows = mutable.Map.empty[String, RegisteredMicroflow]

  private def metaModel = schemeManager.metaModel

  override def createSystemContext(): IContext = newContext(systemSession)

  /** Host side: a new context of a session of the given user. */
  def createUserContext(user: User): IContext = newContext(new Session(user, system = false))

  /** Host side: a new context of a client request of a session of the given user. */
  def createClientContext(user: User): ClientContext =
    new ClientContext(this, new Session(user, system = false), newTransactionState(), new ClientContext.FeedbackList, Some(new RuntimeRequest))

  private def newContext(session: Session): Context = new Context(this, session, newTransactionState())

  private[dravivo] def newTransactionState(): TransactionState = new TransactionState(schemeManager.store, this)

  override def getLogger(name: String): LogNode = loggers.synchronized(loggers.getOrElseUpdate(name, new LogNode(name)))

  override def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject =
    Context.of(context).find(id.toLong()).map(new DravivoObject(_, persisted = true)).orNull

  override def retrieveByPath(context: IContext, obj: IDravivoObject, path: String): java.util.List[IDravivoObject] = {
    val ctx = Context.of(context)
    val start = dravivoObject(obj)
    val (owner, association) = metaModel.association(path).getOrElse(throw new DravivoRuntimeException(s"Unknown association '$path'."))
    val found: Seq[StoredObject] =
      if (start.meta.isSubClassOf(owner)) {
        start.currentValues.get(path) match {
          case Some(ids: Vector[_]) => ids.collect { case id: IDravivoIdentifier => id }.flatMap(id => ctx.find(id.toLong()))
          case Some(id: IDravivoIdentifier) => ctx.find(id.toLong()).toSeq
          case _ => Nil
        }
      } else if (start.meta.isSubClassOf(metaModel.metaObject(association.target))) {
        ctx.visibleObjects.values.filter(o => o.meta.isSubClassOf(owner) && (o.values.get(path) match {
          case Some(ids: Vector[_]) => ids.contains(start.getId)
          case Some(id) => id == start.getId
          case None => false
        })).toSeq
      } else throw new DravivoRuntimeException(s"Association '$path' does not connect to entity '${start.getType}'.")
    found.sortBy(_.id.toLong()).map(o => new DravivoObject(o, persisted = true): IDravivoObject).asJava
  }

  override def instantiate(context: IContext, entityName: String): IDravivoObject = {
    val meta = metaModel.metaObject(entityName)
    new DravivoObject(StoredObject(schemeManager.store.newIdentifier(entityName), meta, meta.defaultValues, new Date), persisted = false)
  }

  override def commit(context: IContext, objects: java.util.List[IDravivoObject]): Unit = {
    val ctx = Context.of(context)
    objects.asScala.map(dravivoObject).foreach { obj =>
      ctx.write(obj.getId.toLong(), Some(obj.committedState()))
    }
  }

  override def delete(context: IContext, objects: java.util.List[IDravivoObject]): Unit = {
    val ctx = Context.of(context)
    objects.asScala.foreach(obj => ctx.write(obj.getId.toLong(), None))
  }

  private def dravivoObject(obj: IDravivoObject): DravivoObject = obj match {
    case o: DravivoObject => o
    case other => throw new DravivoRuntimeException(s"Not an object of this runtime: $other")
  }

  override def getInternationalizedString(context: IContext, textId: String, args: Any*): String =
    modelStore.texts.get(textId).map { text =>
      "\\{(\\d+)\\}".r.replaceAllIn(text, m => {
        val index = m.group(1).toInt
        scala.util.matching.Regex.quoteReplacement(if (index < args.length) String.valueOf(args(index)) else m.matched)
      })
    }.orNull

  override def userActionCall(actionName: String): UserActionCall = new UserActionCall(actionName, Vector.empty)

  override def microflowCall(microflowName: String): MicroflowCall = new MicroflowCall(this, microflowName, true, Map.empty)

  override def getReturnType(microflowName: String): IDataType = microflow(microflowName).returnType

  /**
   * Host side: makes a microflow callable by its qualified name. The body gets the context and the
   * parameters; a microflow that returns an enumeration value returns its identifier and names the
   * enumeration here.
   */
  def registerMicroflow(name: String, body: (IContext, Map[String, Any]) => Any, returnEnumeration: String = null): Unit = {
    val returnType = new DataType(Option(returnEnumeration).map(metaModel.enumeration))
    microflows.synchronized(microflows.update(name, RegisteredMicroflow(returnType, body)))
  }

  private def microflow(name: String): RegisteredMicroflow =
    microflows.synchronized(microflows.get(name)).getOrElse(throw new DravivoRuntimeException(s"Unknown microflow '$name'."))

  /** A microflow without a result (a body that returns Unit) returns null. */
  private[dravivo] def runMicroflow(context: IContext, name: String, params: Map[String, Any], ownTransaction: Boolean): AnyRef = {
    val registered = microflow(name).body
    val body = (context: IContext, params: Map[String, Any]) => registered(context, params) match {
      case () => null
      case result => result.asInstanceOf[AnyRef]
    }
    if (!ownTransaction) body(context, params)
    else {
      context.startTransaction()
      try {
        val result = body(context, params)
        context.commitTransaction()
        result
      } catch {
        case e: Throwable =>
          context.rollbackTransaction()
          throw e
      }
    }
  }

  override def getConfiguration: RuntimeConfiguration = configuration

  override def createDravivoIdentifier(guid: String): IDravivoIdentifier =
    guid.toLongOption.map(DravivoIdentifier.of(_, schemeManager))
      .getOrElse(throw new DravivoRuntimeException(s"Not an object id: '$guid'."))

  private[dravivo] def enqueue(call: QueuedCall): Unit = runnable.synchronized(runnable.enqueue(call))

  /** Host side: the calls that wait to be run, in order. */
  def queuedCalls: Seq[QueuedCall] = runnable.synchronized(runnable.toList)

  /**
   * Host side: runs queued calls, oldest first and including the calls they queue, until no call
   * waits. Each runs with a new system context; a DravivoValue parameter is handed over unwrapped.
   * A failing call is logged on the log node "Task Queue" and the next one runs. Returns the number
   * of calls run; fails after maxCalls, as a guard against calls that keep queueing calls.
   */
  def runQueues(maxCalls: Int = 10000): Int = {
    var count = 0
    var next = runnable.synchronized(if (runnable.isEmpty) None else Some(runnable.dequeue()))
    while (next.isDefined) {
      if (count >= maxCalls) throw new DravivoRuntimeException(s"The task queues were not empty after $maxCalls calls.")
      run(next.get)
      count += 1
      next = runnable.synchronized(if (runnable.isEmpty) None else Some(runnable.dequeue()))
    }
    count
  }

  private def run(call: QueuedCall): Unit = {
    val log: ILogNode = getLogger("Task Queue")
    actionRegistry.action(call.action) match {
      case None => log.error(s"No action '${call.action}' is registered; the call from queue '${call.queue}' is dropped.")
      case Some(action) =>
        val params = call.params.map {
          case value: DravivoValue => value.get.asInstanceOf[AnyRef]
          case other => other
        }
        try action(createSystemContext(), params.toArray)
        catch {
          case NonFatal(e) => log.error(s"Action '${call.action}' from queue '${call.queue}' failed: ${e.getMessage}", e)
        }
    }
  }
}
