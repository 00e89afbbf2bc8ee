// Stand-in for the host runtime (not the product): an action that a plug-in adds to microflows.
package com.dravivo.microflows

import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}

trait MicroflowAction {
  def name: String
  /** The microflow variables the action reads; each must be defined when it runs. */
  def inputVariableNames: Set[String] = Set.empty
  /** The variable that receives the value of the action's result. */
  def outputVariableName: Option[String] = None
  def inputConstants: Map[String, AnyRef] = Map.empty
  def execute(microflow: Microflow): ReturnValue
}
