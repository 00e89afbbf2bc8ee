// Stand-in for the host runtime (not the product): the context of a client request, with the feedback for the client.
package com.dravivo.webui.requesthandling

import com.dravivo.basis.action.{Context, Session, TransactionState}
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.IFeedback

/**
 * A context that collects instructions for the client (open a page, log in, show a message). Its
 * sudo clone is a client context too and adds to the same feedback. Feedback is kept when the
 * transaction rolls back.
 */
class ClientContext private[dravivo] (
    core: InternalCore,
    session: Session,
    transaction: TransactionState,
    feedbackList: ClientContext.FeedbackList,
    request: Option[RuntimeRequest]
) extends Context(core, session, transaction) {
  override def createSudoClone(): ClientContext = new ClientContext(core, session, transaction, feedbackList, request)

  def addFeedback(feedback: IFeedback): Unit = feedbackList.add(feedback)

  /** Host side: the feedback added so far, in order. */
  def feedback: Seq[IFeedback] = feedbackList.items

  def runtimeRequest: Option[RuntimeRequest] = request
}

object ClientContext {
  private[dravivo] class FeedbackList {
    private var all = Vector.empty[IFeedback]
    def add(feedback: IFeedback): Unit = synchronized(all :+= feedback)
    def items: Seq[IFeedback] = synchronized(all)
  }
}

/** The client request being handled. */
class RuntimeRequest private[dravivo] () {
  @volatile private var invalid = false

  def markAsInvalid(context: ClientContext): Unit = invalid = true

  /** Host side: whether the request was marked invalid. */
  def isInvalid: Boolean = invalid
}
