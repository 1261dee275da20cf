/*
 * Forwards the Double unchanged to the view's setSubtitleFontScale, with no range check here.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object SubtitleFontScaleSetter : Function2<WakoPlayerView, Double, Unit> {
    override fun invoke(view: WakoPlayerView, value: Double) {
        view.setSubtitleFontScale(value)
    }
}
