// Stand-in for the host runtime (not the product): a running microflow, its variables and the results of its actions.
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

class Microflow private[dravivo] (context: IContext, scope: Scope) {
  def getContext: IContext = context
  def getScope: Scope = scope
}

object Microflow {
  /** Host side: the actions for model actions, each made by the factory that supports its class. */
  def createActions(factories: Seq[MicroflowActionFactory], modelActions: Seq[ModelMicroflowAction]): Seq[MicroflowAction] =
    modelActions.map { modelAction =>
      factories.find(_.supported.exists(_.isInstance(modelAction)))
        .getOrElse(throw new DravivoRuntimeException(s"No factory supports ${modelAction.getClass.getName}."))
        .create(modelAction)
    }

  /**
   * Host side: runs the actions in order in a transaction of the context (committed at the end,
   * rolled back on an exception, which is rethrown), starting from the input variables. Each
   * action's input variables must be defined; its result goes to its output variable. Returns the
   * variables at the end.
   */
  def run(context: IContext, actions: Seq[MicroflowAction], inputs: Map[String, DravivoValue]): Map[String, DravivoValue] = {
    val scope = new Scope(inputs)
    val microflow = new Microflow(context, scope)
    context.startTransaction()
    try {
      actions.foreach { action =>
        action.inputVariableNames.find(scope.getVariable(_).isEmpty).foreach { missing =>
          throw new DravivoRuntimeException(s"Action '${action.name}' reads variable '$missing', which is not defined.")
        }
        val result = action.execute(microflow)
        action.outputVariableName.foreach(scope.setVariable(_, result.value))
      }
      context.commitTransaction()
    } catch {
      case e: Throwable =>
        context.rollbackTransaction()
        throw e
    }
    scope.getVariables
  }
}

/** The variables of a microflow. */
class Scope private[dravivo] (initial: Map[String, DravivoValue]) {
  private var variables = initial

  def getVariable(name: String): Option[DravivoValue] = variables.get(name)
  def getVariables: Map[String, DravivoValue] = variables
  private[dravivo] def setVariable(name: String, value: DravivoValue): Unit = variables = variables.updated(name, value)
}

/** What an action returns. */
trait ReturnValue {
  def value: DravivoValue
}

class Result(val value: DravivoValue) extends ReturnValue

object Result {
  /** A result without a value. */
  def empty: Result = new Result(EmptyValue)
}
