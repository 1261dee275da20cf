/*
 * Forwards the Boolean unchanged to the view's setDebugMode on each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object DebugModeSetter : Function2<WakoPlayerView, Boolean, Unit> {
    override fun invoke(view: WakoPlayerView, value: Boolean) {
        view.setDebugMode(value)
    }
}
