/*
 * Passes the audio track to the view, null becoming an empty string.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object AudioTrackSetter : Function2<WakoPlayerView, String?, Unit> {
    override fun invoke(view: WakoPlayerView, value: String?) {
        view.setAudioTrack(value ?: "")
    }
}
