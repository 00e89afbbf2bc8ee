// Stand-in for the host runtime (not the product): the instructions a client context collects for the client.
package com.dravivo.webui.feedback

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IFeedback

/** Open the page at pagePath in the target, with the page parameters ("$Name" -> object id). */
class OpenFormFeedback(
    core: ICore,
    val pagePath: String,
    val target: IFeedback.FormTarget,
    val pageParameters: Map[String, Option[AnyRef]],
    val popupWidth: Option[Int] = None,
    val popupHeight: Option[Int] = None,
    val popupResizable: Option[Boolean] = None
) extends IFeedback

/** Show the login form. */
class LoginFeedback() extends IFeedback

/** Show a message. */
class TextMessageFeedback() extends IFeedback {
  private var messageType: IFeedback.MessageType = IFeedback.MessageType.ERROR
  private var messageContent: String = ""

  def setMessageType(messageType: IFeedback.MessageType): Unit = this.messageType = messageType
  def setMessageContent(messageContent: String): Unit = this.messageContent = messageContent

  /** Host side: the message. */
  def getMessageType: IFeedback.MessageType = messageType
  def getMessageContent: String = messageContent
}
