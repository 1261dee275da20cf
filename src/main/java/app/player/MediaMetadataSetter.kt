package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * A null map is passed through as-is; entries may also hold null values.
 */
internal object MediaMetadataSetter : Function2<WakoPlayerView, Map<String, String?>?, Unit> {
    override fun invoke(view: WakoPlayerView, value: Map<String, String?>?) {
        // The view's readers take entries with get(), which gives null for them as for a missing key.
        @Suppress("UNCHECKED_CAST")
        view.setMediaMetadata(value as Map<String, String>?)
    }
}
