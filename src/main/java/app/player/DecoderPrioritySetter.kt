package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Decoder Priority.
 */
public val decoderPrioritySetter: (WakoPlayerView, String) -> Unit get() = { view, priority ->
    view.setDecoderPriority(priority)
}
