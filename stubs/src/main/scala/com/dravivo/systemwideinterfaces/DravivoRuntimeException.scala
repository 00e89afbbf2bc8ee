// Stand-in for the host runtime (not the product): the runtime's generic failure.
package com.dravivo.systemwideinterfaces

class DravivoRuntimeException(message: String) extends RuntimeException(message)
