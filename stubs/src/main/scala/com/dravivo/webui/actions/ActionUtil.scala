// Stand-in for the host runtime (not the product): where the client finds a page.
package com.dravivo.webui.actions

import com.dravivo.core.internal.RuntimeConfiguration

object ActionUtil {
  /** The client path of a page: "MyModule.TaskPage" gives "pages/MyModule/TaskPage". */
  def getPagePath(config: RuntimeConfiguration, pageName: String): String = "pages/" + pageName.replace('.', '/')
}
