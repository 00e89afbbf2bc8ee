/*
 * Translates a definition by asking the core for the internationalized string under its id, and
 * falls back to a marker holding the key.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.workflows.external.{ExecutionContext, TranslatableText}

case class TextTranslator(core: ICore, translatableDefinition: TranslatableDefinition) extends TranslatableText {

  override def translate(context: ExecutionContext, args: Any*): String = {
    // A null is put ahead of the caller's arguments. A null or empty result becomes
    // NO-TRANSLATION: plus the key.
    Option(getInternationalizedString(context, null +: args: _*)).filterNot(_.isEmpty).getOrElse(s"NO-TRANSLATION: ${translatableDefinition.key}")
  }

  /**
   * The key with its arguments, for logs and technical messages.
   */
  override def untranslated(args: Any*): String =
    // For key k and args 1, 2 this gives k (1, 2).
    if (args.isEmpty) translatableDefinition.key else args.mkString(s"${translatableDefinition.key} (", ", ", ")")

  private def getInternationalizedString(context: ExecutionContext, args: Any*): String = {
    core.getInternationalizedString(DravivoWorkflowContext.runtimeContext(context),translatableDefinition.id, args.toArray: _*)
  }
}
