package app.syvoro.wakonestedscroll

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WakoNestedScrollModule : Module() {
  override fun definition() = ModuleDefinition {
    // JS looks the module up by this name.
    Name("WakoNestedScroll")

    // The host only adjusts touch interception for its React children, so it takes no props.
    View(NestedScrollableHostView::class) {}
  }
}
