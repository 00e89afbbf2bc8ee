// Stand-in for the host runtime (not the product): sessions and their users.
package com.dravivo.basis.action

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, ISession, IUser}

import scala.jdk.CollectionConverters._

/** A user: a name, the id of the user's object (an object of the user entity), the guest flag and the user's roles. */
class User(name: String, val userObjectId: IDravivoIdentifier, anonymous: Boolean = false, roles: Set[String] = Set.empty) extends IUser {
  override def isAnonymous: Boolean = anonymous
  override def getName: String = name
  override def getUserRoleNames: java.util.Set[String] = roles.asJava
  override def toString: String = name
}

private[dravivo] class Session(user: User, system: Boolean) extends ISession {
  override def isSystemSession: Boolean = system
  override def getUser(context: IContext): IUser = user
  override def getUserId: IDravivoIdentifier = user.userObjectId
}
