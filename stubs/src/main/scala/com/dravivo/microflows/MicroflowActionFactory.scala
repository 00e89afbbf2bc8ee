// Stand-in for the host runtime (not the product): makes a plug-in's microflow actions from model actions.
package com.dravivo.microflows

import com.dravivo.model.microflows.ModelMicroflowAction

trait MicroflowActionFactory {
  /** The model action classes this factory makes actions for. */
  def supported: Set[Class[_ <: ModelMicroflowAction]]
  def create(modelAction: ModelMicroflowAction): MicroflowAction
}
