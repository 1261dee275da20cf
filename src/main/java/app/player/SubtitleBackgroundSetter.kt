/*
 * Forwards the value as is, so null reaches the view's setSubtitleBackground.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object SubtitleBackgroundSetter : Function2<WakoPlayerView, String?, Unit> {
    override fun invoke(view: WakoPlayerView, value: String?) {
        view.setSubtitleBackground(value)
    }
}
