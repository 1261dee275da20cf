package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Input Locked.
 */
public val inputLockedSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, locked ->
    view.setInputLocked(locked)
}
