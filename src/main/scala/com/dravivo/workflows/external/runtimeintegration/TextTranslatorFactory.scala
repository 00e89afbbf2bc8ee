/*
 * Creates a TextTranslator, bound to the held core, for each given definition.
 */
package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.core.internal.ICore
import com.dravivo.workflows.external.TranslatableText

class TextTranslatorFactory(core: ICore) {

  def translator(text: TranslatableDefinition) : TranslatableText = new TextTranslator(core,text)
}
