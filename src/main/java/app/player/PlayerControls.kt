package app.player

import android.view.ViewGroup

/**
 * Operations a host view uses to drive a player. The host supplies the view and its listener
 * through attachView.
 */
interface PlayerControls {
    fun attachView(view: ViewGroup, listener: PlayerListener)

    fun release()

    fun detachSurface()

    fun resumeSession()

    fun loadFile(url: String)

    /**
     * Positions here and in seekRelative are in seconds.
     */
    fun seekTo(seconds: Double)

    fun seekRelative(seconds: Double)

    fun pause()

    fun setPaused(paused: Boolean)

    fun setAudioTrack(id: Int)

    fun setSubtitlePath(path: String)

    fun isPlaying(): Boolean

    fun getPosition(): Double

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    fun setLoop(loop: Boolean)

    fun setVolume(volume: Double)

    fun setMuted(muted: Boolean)

    fun setSpeed(speed: Double)

    fun setFullscreen(fullscreen: Boolean)

    fun showOsdMessage(lifetimeSeconds: Double, priorityLevel: String, showIcon: Boolean, message: String)

    fun setMpvProperties(properties: Map<String, Any>)

    fun setHwdec(mode: String)

    fun setUserAgent2(userAgent: String)

    fun setCacheDir(absolutePath: String)

    fun setTitle(title: String)

    fun setOptions(options: Map<String, Any>)

    fun setPlaylist(playlist: List<String>)

    fun setTrackList(subtitles: List<String>)

    fun addSubtitle(subtitle: String)

    fun setVideoEnabled(enabled: Boolean)

    fun setAudioDevice(deviceName: String)

    fun setFontScale(scale: Float)

    fun setScreenOn(screenOn: Boolean)

    fun onHostPause()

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
