package com.dravivo.workflows.external

/**
  * Interface for Template parsing.
  */

trait TemplateParser {
  /**
   * Parses once; the ParsedTemplate can then be evaluated with differing argument lists.
   */
  def parse(template: String): ParsedTemplate
}

/**
  * Provides an interface for a template, where the minimal requirement is being able to feed in arguments.
  */
trait ParsedTemplate {

  /**
    * Returns the unparsed template as a string.
    */
  def original: String

  /**
    * Evaluates the template with the given list of arguments.
    */
  def evaluate(arguments: List[Any]): String
}
