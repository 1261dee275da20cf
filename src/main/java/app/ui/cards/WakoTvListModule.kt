/*
 * Exposes a native list view to JavaScript through the Expo modules API under the name WakoTvList.
 * JavaScript can call two functions that find a mounted view by its numeric tag and pass a focus
 * or scroll request to it. The view block declares the event names the view may emit and maps each
 * prop to a setter on the view, passing values through unchanged.
 */
package app.ui.cards

import app.syvoro.wakotvlist.WakoTvListView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WakoTvListModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WakoTvList")

    // ── Imperative commands ─────────────────────────────────────────────
    // A missing view returns null; any failure is swallowed.
    Function("requestFocus") { viewTag: Int, index: Int ->
      try {
        // The index is not checked against any range here before it reaches the view.
        val view = appContext.findView<WakoTvListView>(viewTag)
        view?.requestFocusOnItem(index)
      } catch (e: Throwable) {}
    }

    Function("scrollToIndex") { viewTag: Int, index: Int, animated: Boolean ->
      try {
        val view = appContext.findView<WakoTvListView>(viewTag)
        // The animated flag is forwarded as given, so the caller chooses between smooth and
        // instant scrolling.
        view?.scrollToIndex(index, animated)
      } catch (e: Throwable) {}
    }

    // ── View definition ─────────────────────────────────────────────────
    View(WakoTvListView::class) {
      // Only names listed here are registered as view events that JavaScript listeners can
      // receive.
      Events(
        "onFocusChange",
        "onRowBlur",
        "onPress",
        "onLongPress",
        "onLeftEdge",
        "onEndReached",
        "onVerticalNav",
        "onTitleAction",
        "onVisibleRangeChange",
      )

      Prop("mode") { view: WakoTvListView, value: String -> view.setMode(value) }
      Prop("variant") { view: WakoTvListView, value: String -> view.setVariant(value) }
      Prop("itemWidth") { view: WakoTvListView, value: Int -> view.setItemWidth(value) }
      Prop("itemHeight") { view: WakoTvListView, value: Int -> view.setItemHeight(value) }
      Prop("gap") { view: WakoTvListView, value: Int -> view.setGap(value) }
      Prop("numColumns") { view: WakoTvListView, value: Int -> view.setNumColumns(value) }
      Prop("contentInsetLeft") { view: WakoTvListView, value: Int -> view.setContentInsetLeft(value) }
      Prop("focusedIndex") { view: WakoTvListView, value: Int -> view.setFocusedIndex(value) }
      Prop("hasTVPreferredFocus") { view: WakoTvListView, value: Boolean -> view.setHasTVPreferredFocus(value) }
      Prop("canScrollUp") { view: WakoTvListView, value: Boolean -> view.setCanScrollUp(value) }
      Prop("focusColor") { view: WakoTvListView, value: String -> view.setFocusColor(value) }
      Prop("focusBorderWidth") { view: WakoTvListView, value: Int -> view.setFocusBorderWidth(value) }
      Prop("focusBorderRadius") { view: WakoTvListView, value: Int -> view.setFocusBorderRadius(value) }
      Prop("showPlayIcon") { view: WakoTvListView, value: Boolean -> view.setShowPlayIcon(value) }
      // The nullable type lets a null reach the setter, so the title can be cleared.
      Prop("sectionTitle") { view: WakoTvListView, value: String? -> view.setSectionTitle(value) }
      Prop("sectionSubtitle") { view: WakoTvListView, value: String? -> view.setSectionSubtitle(value) }
      Prop("sectionLoading") { view: WakoTvListView, value: Boolean -> view.setSectionLoading(value) }
      Prop("titleInsetLeft") { view: WakoTvListView, value: Int -> view.setTitleInsetLeft(value) }
      Prop("titleAction") { view: WakoTvListView, value: String? -> view.setTitleAction(value) }
      // Each element is a string-keyed map whose values may be null, and the whole list is handed
      // to the view without conversion here.
      Prop("nativeData") { view: WakoTvListView, value: List<Map<String, Any?>> -> view.setNativeData(value) }
    }
  }
}
