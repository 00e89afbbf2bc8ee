// Stand-in for the host runtime (not the product): a user of a session.
package com.dravivo.systemwideinterfaces.core

trait IUser {
  def isAnonymous: Boolean
  def getName: String
  /** The qualified names of the user's roles. */
  def getUserRoleNames: java.util.Set[String]
}
