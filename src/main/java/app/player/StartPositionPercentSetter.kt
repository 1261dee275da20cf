/*
 * Forwards the Double unchanged to the view's setStartPositionPercent, with no range check here.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object StartPositionPercentSetter : Function2<WakoPlayerView, Double, Unit> {
    override fun invoke(view: WakoPlayerView, value: Double) {
        view.setStartPositionPercent(value)
    }
}
