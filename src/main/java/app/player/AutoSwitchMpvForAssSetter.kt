/*
 * Forwards the Boolean unchanged to the view's setAutoSwitchToMpvForAss on every call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object AutoSwitchMpvForAssSetter : Function2<WakoPlayerView, Boolean, Unit> {
    override fun invoke(view: WakoPlayerView, value: Boolean) {
        view.setAutoSwitchToMpvForAss(value)
    }
}
