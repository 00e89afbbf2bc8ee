package com.dravivo.workflows.external.runtimeintegration

/** A definition that can be translated.
  *
  * @param key The translation key.
  * @param id The id of the definition.
  */
case class TranslatableDefinition(key : String, id : String)
