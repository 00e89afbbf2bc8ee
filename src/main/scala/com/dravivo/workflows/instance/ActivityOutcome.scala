/*
 * Immutable value that pairs a UUID with a name string.
 */
package com.dravivo.workflows.instance

import java.util.UUID

case class ActivityOutcome(id: UUID, name: String)
