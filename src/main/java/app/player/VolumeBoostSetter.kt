package app.player

import app.syvoro.wakoplayer.WakoPlayerView

/**
 * Setter for WakoPlayer Volume Boost.
 */
public val volumeBoostSetter: (WakoPlayerView, Double) -> Unit get() = { view, volumeBoost ->
    view.setVolumeBoost(volumeBoost)
}
