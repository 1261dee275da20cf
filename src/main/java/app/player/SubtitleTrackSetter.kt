/*
 * Passes the subtitle track to the view, null becoming an empty string.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object SubtitleTrackSetter : Function2<WakoPlayerView, String?, Unit> {
    override fun invoke(view: WakoPlayerView, value: String?) {
        view.setSubtitleTrack(value ?: "")
    }
}
