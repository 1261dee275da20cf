package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer MPV Hardware Decode Mode.
 */
public val mpvHwDecModeSetter: (WakoPlayerView, String) -> Unit get() = { view, mode ->
    view.setMpvHwDecMode(mode)
}
