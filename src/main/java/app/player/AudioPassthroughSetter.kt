package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Audio Passthrough.
 */
public val audioPassthroughSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setAudioPassthrough(enabled)
}
