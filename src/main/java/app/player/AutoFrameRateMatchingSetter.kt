package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Auto Frame Rate Matching.
 */
public val autoFrameRateMatchingSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setAutoFrameRateMatching(enabled)
}
