// Stand-in for the host runtime (not the product): random identifiers.
package com.dravivo.shared.util.uuid

import java.util.UUID

object RandomUuid {
  def weakUuid: UUID = UUID.randomUUID()
}
