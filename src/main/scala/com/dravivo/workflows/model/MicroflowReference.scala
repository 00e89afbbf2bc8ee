package com.dravivo.workflows.model

import com.dravivo.workflows.model.workflows.ModelMicroflowCallParameterMapping

/**
 * A model element that calls a microflow: the microflow's qualified name and the expressions for
 * its parameters.
 */
trait MicroflowReference {
  def microflow: String
  def parameterMappings: Seq[ModelMicroflowCallParameterMapping]
}
