package app.player

import android.view.ViewGroup

/**
 * Operations a host view uses to drive a player. The host supplies the view and its listener
 * through attachView.
 */
interface PlayerControls {
    fun attachView(view: ViewGroup, listener: PlayerListener)

    fun release()

    /** Plays (resumes) the loaded file. */
    fun resumeSession()

    fun togglePlayPause()

    fun loadFile(url: String)

    /**
     * Positions here and in setStartPosition are absolute, in seconds.
     */
    fun seekTo(seconds: Double)

    fun pause()

    /** Ids as the track lists in onReady/onTracksRefresh give them. */
    fun setAudioTrack(trackId: String)

    fun setSubtitleTrack(trackId: String)

    fun isPlaying(): Boolean

    val position: Double

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    /** Keeps ASS subtitles' own styling; only MPV renders it. */
    fun setPreserveAssStyling(enabled: Boolean) {}

    /** Volume factor, 0.0 to 2.0. */
    fun setVolume(volume: Double)

    /** Tunneled playback; neither backend offers it. */
    fun setTunneledPlayback(enabled: Boolean) {}

    fun setSpeed(speed: Float)

    fun setPassthroughEnabled(enabled: Boolean)

    /** Subtitle style: font scale, text colour, outline, background colour. */
    fun setSubtitleStyle(fontScale: Double, textColor: String?, outline: Boolean, backgroundColor: String?)

    fun setExternalSubtitle(subtitle: Map<String, String>?)

    /** MPV's hardware decoding mode. */
    fun setHwdec(mode: String) {}

    fun setResizeMode(mode: String)

    fun setTitle(title: String)

    /** Media metadata for the media session (title, show, season, episode, artwork …). */
    fun setMediaMetadata(metadata: Map<String, String>?)

    /** Preferred subtitle languages. */
    fun setPreferredSubtitleLanguages(langs: List<String>)

    /** Preferred audio languages. */
    fun setPreferredAudioLanguages(langs: List<String>)

    /** The URL of a separate audio stream, played together with the video URL. */
    fun setAudioUri(url: String)

    fun setAutoFrameRate(enabled: Boolean)

    /** Decoder priority: "device", "prefer-device" or "prefer-app". */
    fun setDecoderPriority(priority: String) {}

    /** Picture-in-picture is active (or being entered). */
    fun setPipActive(pipActive: Boolean)

    fun onHostPause()

    fun setStartPosition(seconds: Double)

    fun setStartPercent(percent: Double)

    fun setNetworkTimeout(seconds: Int)

    /** Whether an ASS/SSA subtitle track asks for a swap to MPV. */
    fun setAutoSwitchToMpvForAss(enabled: Boolean) {}

    fun setAudioDescriptionEnabled(enabled: Boolean) {}

    object PlayerControlsDefaults {
        @JvmStatic
        fun onPlayingChanged(playerControls: PlayerControls, playing: Boolean) {
        }

        @JvmStatic
        fun onPauseStateChanged(playerControls: PlayerControls, paused: Boolean) {
        }

        @JvmStatic
        fun onIdleChanged(playerControls: PlayerControls, idle: Boolean) {
        }

        @JvmStatic
        fun onHwdecChanged(playerControls: PlayerControls, mode: String) {
        }

        @JvmStatic
        fun onLogLevelChanged(playerControls: PlayerControls, priority: String) {
        }
    }
}
