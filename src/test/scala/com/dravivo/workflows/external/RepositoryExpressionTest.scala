/*
 * Checks the query text that RepositoryExpression predicates produce through toString, covering
 * and, or, in, not and quoting of strings.
 */
package com.dravivo.workflows.external

import com.dravivo.workflows.external.RepositoryExpression._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RepositoryExpressionTest {

  @Test
  def predicatesRenderAsQueryText(): Unit = {
    val state = Equals("State", StringValue("InProgress"))
    // The or nested inside and gets parentheses, while the chain of ands below stays flat.
    val nested = state.and(Equals("Paused", Primitive(false)).or(In("ID", Seq(Primitive(1L), Primitive(2L)))))
    assertEquals("State = 'InProgress' and (Paused = false or ID IN (1, 2))", nested.toString)
    assertEquals("a = 1 and b = 2 and c = 3",
      Equals("a", Primitive(1)).and(Equals("b", Primitive(2))).and(Equals("c", Primitive(3))).toString)
    assertEquals("NOT (ID IN ('x'))", Not(In("ID", Seq(StringValue("x")))).toString)
  }

  @Test
  def stringValuesDoubleTheirQuotes(): Unit = {
    assertEquals("Name = 'O''Brien'", Equals("Name", StringValue("O'Brien")).toString)
  }
}
