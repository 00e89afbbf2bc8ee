/*
 * Runs a client action so that an optional commit of submitted objects and the action itself share
 * one workflow transaction. Callers construct the helper, may call withCommit to arm the commit
 * step, and then call executeClientAction with a handler. The mutable processCommit field carries
 * that choice from the first call to the second. The handler receives the execution context and
 * the object looked up from the id: a Left message becomes error feedback plus a UserException,
 * and a Right becomes Left(200).
 */
package com.dravivo.workflows.external.runtimeintegration.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.{IFeedback, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory.Custom
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.CommitExecutor
import com.dravivo.webui.actions.client.RuntimeOperationConstants.OBJECTS
import com.dravivo.webui.feedback.TextMessageFeedback
import com.dravivo.webui.internal.WebUIImpl
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.workflows.external.TransactionManager
import com.dravivo.workflows.external.runtimeintegration.DravivoWorkflowContext
import com.dravivo.workflows.external.ExecutionContext
import spray.json.JsObject

import scala.collection.immutable.Map

class ClientActionHelper(private val core: InternalCore, private val transactionManager: TransactionManager, private val clientContext: ClientContext) {

  private type ClientActionResult = Either[String, Any]
  private val webUI = WebUIImpl.getInstance
  private val commitExecutor = new CommitExecutor(webUI, core)
  /**
   * The default does nothing and yields Right(JsObject.empty), so without withCommit, or when the
   * request has no OBJECTS key, the handler runs straight away.
   */
  private var processCommit: () => Either[Int, JsObject] = () => Right(JsObject.empty)

  def withCommit(
                  jsonParams: JSONObject,
                  parameterMap: Map[String, DravivoValue],
                  excludeGuids: Set[String] = Set.empty
                ): ClientActionHelper = {
    // The commit step is armed only when the request carries OBJECTS, and excludeGuids is passed
    // on to CommitExecutor unchanged. The method returns this so that calls can be chained.
    if (jsonParams.has(OBJECTS)) {
      processCommit = () => commitExecutor.apply(clientContext, parameterMap, jsonParams, excludeGuids)
    }
    this
  }

  def executeClientAction(
                           id: String
                         )(execute: (ExecutionContext, Option[IDravivoObject]) => ClientActionResult): Either[Int, JsObject] = {
    val executionContext: ExecutionContext = DravivoWorkflowContext.fromRuntimeContext(clientContext)

    // Option turns a null result from retrieveId into None, which handlers use to report a missing
    // object. This lookup happens before the transaction starts.
    val actionObject = Option(core.retrieveId(clientContext, core.createDravivoIdentifier(id)))
    transactionManager.withTransaction(executionContext) { _ =>
      val commitResult = processCommit()
      // flatMap short-circuits, so a Left from the commit is returned as it is and the handler is
      // never called.
      commitResult.flatMap(_ => handleResult(execute(executionContext, actionObject)))
    }
  }

  private def handleResult(result: ClientActionResult): Either[Int, JsObject] = {
    result match {
      case Left(message) =>
        val messageFeedback = new TextMessageFeedback()
        messageFeedback.setMessageType(IFeedback.MessageType.ERROR)
        messageFeedback.setMessageContent(message)
        clientContext.addFeedback(messageFeedback)
        // The feedback is added before the throw so that the message reaches the client, and the
        // exception carries the same text.
        throw new UserException(Custom,message)
      case Right(_) => Left(200)
    }
  }
}
