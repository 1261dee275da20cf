package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Status Bar Hidden.
 */
public val statusBarHiddenSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, hidden ->
    view.setStatusBarHidden(hidden)
}
