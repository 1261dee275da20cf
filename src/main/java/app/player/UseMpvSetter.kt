/*
 * Forwards the Boolean unchanged to the view's setUseMpv on each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object UseMpvSetter : Function2<WakoPlayerView, Boolean, Unit> {
    override fun invoke(view: WakoPlayerView, value: Boolean) {
        view.setUseMpv(value)
    }
}
