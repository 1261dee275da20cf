/*
 * Forwards the value as is, so null reaches the view's setSubtitleColor.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object SubtitleColorSetter : Function2<WakoPlayerView, String?, Unit> {
    override fun invoke(view: WakoPlayerView, value: String?) {
        view.setSubtitleColor(value)
    }
}
