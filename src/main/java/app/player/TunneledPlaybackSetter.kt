package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Tunneled Playback.
 */
public val tunneledPlaybackSetter: (WakoPlayerView, Boolean) -> Unit get() = { view, enabled ->
    view.setTunneledPlayback(enabled)
}
