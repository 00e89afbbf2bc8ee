// Stand-in for the host runtime (not the product): an instruction for the client.
package com.dravivo.systemwideinterfaces.core

trait IFeedback

object IFeedback {
  sealed trait FormTarget
  object FormTarget {
    case object CONTENT extends FormTarget
    case object WINDOW extends FormTarget
    case object MODAL extends FormTarget
  }

  sealed trait MessageType
  object MessageType {
    case object ERROR extends MessageType
  }
}
