/*
 * Checks Result helpers: sequence gathers OK values in order into a Vector and returns the first
 * error, a failed guard in a for comprehension becomes TechError("Predicate does not hold"), and
 * toResultOrElse turns None into the error given.
 */
package com.dravivo.workflows.internal

import com.dravivo.workflows.internal.Result._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ResultTest {

  @Test
  def sequenceKeepsOrderAndTheFirstError(): Unit = {
    assertEquals(OK(Vector(1, 2)), Result.sequence(Seq(OK(1), OK(2))))
    assertEquals(TechError("first"), Result.sequence(Seq(OK(1), TechError("first"), OK(3), TechError("second"))))
  }

  @Test
  def failedGuardInForComprehensionIsAnError(): Unit = {
    val guarded = for { value <- OK(1) if value > 1 } yield value
    assertEquals(TechError("Predicate does not hold"), guarded)
    assertEquals(TechError("no value"), None.toResultOrElse(TechError("no value")))
  }
}
