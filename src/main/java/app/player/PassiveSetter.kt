/*
 * Forwards the Boolean unchanged to the view's setPassive on each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object PassiveSetter : Function2<WakoPlayerView, Boolean, Unit> {
    override fun invoke(view: WakoPlayerView, value: Boolean) {
        view.setPassive(value)
    }
}
