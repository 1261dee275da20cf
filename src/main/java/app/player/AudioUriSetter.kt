/*
 * Passes the audio URI to the view, null becoming an empty string.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object AudioUriSetter : Function2<WakoPlayerView, String?, Unit> {
    override fun invoke(view: WakoPlayerView, value: String?) {
        view.setAudioUri(value ?: "")
    }
}
