package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * A null map is passed through as-is; entries may also hold null values.
 */
internal object MediaMetadataSetter : Function2<WakoPlayerView, Map<String, String?>?, Unit> {
    override fun invoke(view: WakoPlayerView, value: Map<String, String?>?) {
        view.setMediaMetadata(value)
    }
}
