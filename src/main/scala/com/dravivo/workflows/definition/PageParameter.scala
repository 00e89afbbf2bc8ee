/*
 * Holds one named parameter paired with an external.Expression, as an immutable case-class value.
 */
package com.dravivo.workflows.definition

import com.dravivo.workflows.external

case class PageParameter(
         name: String,
         expression: external.Expression
       )
