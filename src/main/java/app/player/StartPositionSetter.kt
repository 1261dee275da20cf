/*
 * Forwards the Double unchanged to the view's setStartPosition on each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object StartPositionSetter : Function2<WakoPlayerView, Double, Unit> {
    override fun invoke(view: WakoPlayerView, value: Double) {
        view.setStartPosition(value)
    }
}
