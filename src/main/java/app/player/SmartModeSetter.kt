package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Smart Mode.
 */
public val smartModeSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setSmartMode(enabled)
}
