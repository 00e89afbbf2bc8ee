package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.external.{ParsedTemplate, TemplateParser}

import java.text.MessageFormat

case class MessageFormatParsedTemplate(messageFormat: MessageFormat, original: String) extends ParsedTemplate {
  private object Dummy {
    // Dummy is used to ensure that {0} is not used in any template.
    override def toString: String = throw new DravivoRuntimeException("Should not use {0} in Dravivo templates.")
  }

  override def evaluate(arguments: List[Any]): String = {
    // MessageFormat is not thread safe
    messageFormat.synchronized {
      // Dummy fills index 0, so template arguments start at {1}: "Hi {1}" with List("Ann") gives
      // "Hi Ann". Any {0} throws when formatted.
      messageFormat.format((Dummy :: arguments).toArray)
    }
  }
}

// Quotes are escaped and "{{" becomes a literal "{"
object DravivoTemplateParser extends TemplateParser {
  /**
   * Quotes are doubled before "{{" is replaced; the other order would also double the quotes that
   * mark the literal "{".
   */
  override def parse(template: String): ParsedTemplate = MessageFormatParsedTemplate(new MessageFormat(template.replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'")), template)
}
