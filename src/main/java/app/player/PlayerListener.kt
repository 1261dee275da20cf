package app.player

/**
 * What a backend reports to its host view, one member per event; the view passes each on to
 * JavaScript under the same name.
 */
interface PlayerListener {
    /**
     * The file is loaded: duration, audio and subtitle tracks, backend. MpvBackend also calls it
     * without them when playback first (re)starts after a load.
     */
    fun onReady(info: Map<String, Any> = emptyMap())

    fun onProgress(info: Map<String, Any>)

    fun onEnd()

    fun onError(info: Map<String, Any>)

    fun onBufferingChange(info: Map<String, Any>)

    fun onTracksRefresh(info: Map<String, Any>)

    fun onFirstFrame()

    /** The backend cannot play this source well and asks to be replaced by MPV. */
    fun onRequestBackendSwap(reason: String)

    fun onPlayPauseChanged(info: Map<String, Any>)
}
