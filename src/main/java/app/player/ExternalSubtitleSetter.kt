package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * A null map is passed through as-is, and so are entries with null values.
 */
internal object ExternalSubtitleSetter : Function2<WakoPlayerView, Map<String, String?>?, Unit> {
    override fun invoke(view: WakoPlayerView, value: Map<String, String?>?) {
        view.setExternalSubtitle(value)
    }
}
