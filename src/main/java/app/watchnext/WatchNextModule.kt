/*
 * Exposes the WatchNext helpers to JavaScript as an Expo module named "WakoWatchNext", passing the
 * React context to each call. The first upsertBatch call also removes the legacy channel, at most
 * once per module instance.
 */
package app.watchnext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WatchNextModule : Module() {

  /**
   * Set before cleanup runs, so later upsertBatch calls never repeat it in this instance.
   */
  private var initialized = false

  /**
   * 一次性清理遗留的 wako-continue Channel + Programs.
   * 删除由 [WatchNextChannelCleaner] 完成.
   */
  private fun runLegacyCleanupOnce() {
    if (initialized) return
    initialized = true

    WatchNextChannelCleaner.clearAll(appContext.reactContext)
  }

  override fun definition() =
    ModuleDefinition {
      Name("WakoWatchNext")

      Function("isSupported") {
        WatchNextHelper.isSupported(appContext.reactContext)
      }

      AsyncFunction("upsertBatch") { payload: List<Map<String, Any?>> ->
        runLegacyCleanupOnce()
        WatchNextHelper.upsertBatch(appContext.reactContext, payload)
      }

      AsyncFunction("clearAll") {
        WatchNextHelper.clearAll(appContext.reactContext)
        WatchNextChannelCleaner.clearAll(appContext.reactContext)
      }

      AsyncFunction("listInternalIds") {
        WatchNextHelper.listInternalIds(appContext.reactContext)
      }
    }
}
