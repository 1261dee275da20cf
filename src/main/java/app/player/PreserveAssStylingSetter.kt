package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Preserve ASS Styling.
 */
public val preserveAssStylingSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setPreserveAssStyling(enabled)
}
