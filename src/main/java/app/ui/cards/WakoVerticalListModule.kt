/*
 * Registers the native vertical list view for JavaScript with an onRowFocused event and a pixel
 * scrollOffset prop, plus restoreFocus, which finds the view by tag.
 */
package app.ui.cards

import app.syvoro.wakotvlist.WakoVerticalListView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WakoVerticalListModule: Module() {
  override fun definition() = ModuleDefinition {
    Name("WakoVerticalList")

    AsyncFunction("restoreFocus") { viewTag: Int ->
      runCatching {
        val view = appContext.findView<WakoVerticalListView>(viewTag)
        view?.restoreLastFocus()
      }
    }

    View(WakoVerticalListView::class) {
      Events("onRowFocused")
      Prop("scrollOffset") { view: WakoVerticalListView, px: Int ->
        view.setScrollOffset(px)
      }
    }
  }
}
