// Stand-in for the host runtime (not the product): the web UI and the pages it knows.
package com.dravivo.webui.internal

trait WebUI {
  def getPageByName(name: String): Option[PageModel]
}

/** A page of the application, by qualified name, with its popup size. */
class PageModel(val name: String, popupWidth: Int = 0, popupHeight: Int = 0, popupResizable: Boolean = true) {
  def getPopupWidth: Int = popupWidth
  def getPopupHeight: Int = popupHeight
  def getPopupResizable: Boolean = popupResizable
}

class WebUIImpl private () extends WebUI {
  @volatile private var pages = Map.empty[String, PageModel]

  override def getPageByName(name: String): Option[PageModel] = pages.get(name)

  /** Host side: makes a page known (replacing one of the same name). */
  def registerPage(page: PageModel): Unit = synchronized(pages += page.name -> page)
}

object WebUIImpl {
  private val instance = new WebUIImpl

  def getInstance(): WebUIImpl = instance
}
