package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Source Timeout, in seconds.
 */
public val sourceTimeoutSetter: (WakoPlayerView, Int) -> Unit get() = { view, timeoutSec ->
    view.setSourceTimeoutSec(timeoutSec)
}
