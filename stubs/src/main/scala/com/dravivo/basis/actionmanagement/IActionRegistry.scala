// Stand-in for the host runtime (not the product): the registry of actions that queued calls run.
package com.dravivo.basis.actionmanagement

import com.dravivo.systemwideinterfaces.core.IContext

trait IActionRegistry {
  def registerUserAction(name: String, action: (IContext, Array[AnyRef]) => Unit): Unit
}

private[dravivo] class ActionRegistry extends IActionRegistry {
  private var actions = Map.empty[String, (IContext, Array[AnyRef]) => Unit]

  override def registerUserAction(name: String, action: (IContext, Array[AnyRef]) => Unit): Unit = synchronized {
    actions += name -> action
  }

  def action(name: String): Option[(IContext, Array[AnyRef]) => Unit] = synchronized(actions.get(name))
}
