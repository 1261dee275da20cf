package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Auto Enter Picture-in-Picture.
 */
public val autoEnterPipSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setAutoEnterPip(enabled)
}
