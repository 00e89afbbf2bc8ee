// Stand-in for the host runtime (not the product): sessions and their users.
package com.dravivo.basis.action

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, ISession, IUser}

/** A user: a name, the id of the user's object (an object of the user entity) and the guest flag. */
class User(name: String, val userObjectId: IDravivoIdentifier, anonymous: Boolean = false) extends IUser {
  override def isAnonymous: Boolean = anonymous
  override def getName: String = name
  override def toString: String = name
}

private[dravivo] class Session(user: User, system: Boolean) extends ISession {
  override def isSystemSession: Boolean = system
  override def getUser(context: IContext): IUser = user
  override def getUserId: IDravivoIdentifier = user.userObjectId
}
