package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Resize Mode.
 */
public val resizeModeSetter: (WakoPlayerView, String) -> Unit get() = { view, mode ->
    view.setResizeMode(mode)
}
