/*
 * Plays media through libmpv behind the PlayerControls interface, and reports to a PlayerListener
 * and an Android media session. attachView builds the media session, configures and initializes
 * the mpv core, and adds a SurfaceView whose callbacks attach the render surface and start any URL
 * that loadFile held back. mpv property and event callbacks are reposted onto the main-looper
 * handler, where they update shared flags such as fileLoaded, the buffering inputs and the track
 * caches, and send ready, progress, buffering, track, error and end notifications. A file loads
 * through loadFile, requestLoad and loadFileNow, with a timed re-issue loop until mpv starts the
 * file and a capped reload at the last position when a loaded file ends early. Subtitle sizing and
 * styling, external subtitles, display refresh-rate matching, HDMI passthrough codecs and
 * media-session artwork are handled here too.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import `is`.xyz.mpv.MPVLib
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

/**
 * Implements MPVLib.EventObserver so mpv's property and event callbacks arrive here. Each callback
 * reposts its work to `handler`, so every change to the state fields below runs on the main looper
 * in posting order.
 */
class MpvBackend(private val context: Context) : PlayerControls, MPVLib.EventObserver {

    companion object {
        /**
         * MPVLib is called statically, so one mpv core serves the whole process; this flag, shared
         * by every instance, records whether that core was created and not yet destroyed.
         */
        @Volatile
        private var mpvCreated = false

        /**
         * Guards the check-and-destroy in initMpv and the reset in release.
         */
        private val mpvLock = Any()

        /**
         * Matches "force" or "forced" only as a whole word, in any case: "English (Forced)" and
         * "FORCED" match, while "enforced" does not, because there is no word boundary between "n"
         * and "f".
         */
        private val forcedPattern = Regex("\\bforced?\\b", RegexOption.IGNORE_CASE)
    }

    private var surfaceView: SurfaceView? = null
    private var initialized = false
    private var fileLoaded = false
    /**
     * App-facing track ids such as "audio_0" or "subtitle_2", or "" when none is chosen;
     * "__external__" marks a subtitle added by applyExternalSubtitle. requestLoad resets both.
     */
    private var selectedAudioId: String = ""
    private var selectedSubtitleId: String = ""
    private var externalSubAdded = false
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; requestLoad sends nothing to mpv
     * while it is false.
     */
    private var surfaceReady = false
    /**
     * A URL that loadFile accepted before a surface existed; surfaceCreated consumes it and clears
     * it.
     */
    private var pendingUrl: String? = null
    /**
     * The last URL accepted by loadFile. Passing the same URL again is ignored, and the END_FILE
     * reload checks it to make sure the file has not changed since.
     */
    private var currentUrl: String = ""

    private var listener: PlayerListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one-second progress runnable; only one is posted at a time.
     */
    private var progressTicker: Runnable? = null

    private var pipActive = false

    /**
     * Filled from the observed "duration" property and from handleFileLoaded; the ticker falls
     * back to it when mpv returns no duration.
     */
    private var duration: Double = 0.0
    /**
     * The last track count seen; a change after load triggers reportTracks.
     */
    private var trackCount = 0
    private var paused = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var subtitleScale = 1.0
    private var title = ""
    private var externalSubtitle: Map<String, Any?>? = null
    private var audioTracks: List<TrackInfo> = emptyList()
    private var subtitleTracks: List<TrackInfo> = emptyList()

    private var assStylesEnabled = true
    /**
     * Source frame rate found in handleFileLoaded, kept so that setAutoFrameRate can apply it
     * later; 0 means unknown.
     */
    private var sourceFrameRate = 0f
    private var networkTimeout = 30
    private var volume = 1.0
    /**
     * Set by the first PLAYBACK_RESTART after loadFile resets it; it lets updateBufferingState
     * report before fileLoaded is set.
     */
    private var idle = false
    /**
     * The buffering value last sent to the listener, so only transitions are reported.
     */
    private var buffering = false
    /**
     * Mirrors of the observed mpv flags, combined in updateBufferingState.
     */
    private var coreIdle = false
    private var pausedForCache = false
    private var seeking = false

    private var mediaSession: MediaSessionCompat? = null
    private var mediaInfo: Map<String, Any?>? = null
    private var artwork: Bitmap? = null
    /**
     * The URL whose artwork is downloading or was downloaded into `artwork`. The bitmap is used
     * only while this equals the current artworkUri.
     */
    private var artworkUrl: String? = null

    /**
     * The user's decoder setting. initMpv and setHwdec turn it into mpv's hwdec value.
     */
    private var hwdecMode = "auto-safe"
    private var audioLanguages: List<String> = emptyList()
    private var subtitleLanguages: List<String> = emptyList()
    /**
     * startPosition is in seconds and startPercent in percent; any value of 0 or below means
     * unset. Setting either one to a positive value clears the other, and loadFileNow reads both.
     */
    private var startPosition: Double = -1.0
    private var startPercent: Double = -1.0
    private var passthroughEnabled = false
    private var frameRateMatching = false
    /**
     * The window's preferred display mode from before the first switch. displayModeChanged makes
     * sure only that first switch records it, so restoreDisplayMode goes back to the mode the app
     * had.
     */
    private var originalDisplayModeId = 0
    private var displayModeChanged = false

    /**
     * True while an mpv-side external subtitle track is selected; setSubtitleTrack then removes it
     * before choosing another track.
     */
    private var externalSubtitleActive = false
    /**
     * An external subtitle held until handleFileLoaded because no file was loaded yet.
     */
    private var pendingSubtitle: Map<String, Any?>? = null

    /**
     * retryUrl is the URL being re-issued until mpv reports START_FILE, and END_FILE is ignored
     * while it is set. loadRetryCount counts those re-issues. retryCount counts reloads after an
     * unexpected END_FILE, up to maxRetries.
     */
    private var retryUrl: String? = null
    private var loadRetryCount = 0
    private var retryCount = 0
    private val maxRetries = 3
    private val retryDelayMs = 2000L
    /**
     * Re-sends loadfile every 1.5 s until START_FILE clears retryUrl, the file loads, or five
     * re-issues are done. For example, requestLoad sends it at 0 s, the runnable re-sends it at
     * 1.5, 3.0, 4.5, 6.0 and 7.5 s, and the run at 9.0 s gives up, so there are six loadfile
     * commands at most.
     */
    private val loadRetryRunnable = object : Runnable {
        override fun run() {
            // Reading retryUrl first lets START_FILE and release stop the loop by clearing it,
            // even when a run was already posted.
            val url = retryUrl ?: return
            if (fileLoaded) return
            if (loadRetryCount >= 5) {
                Log.w("MpvBackend", "loadFile: giving up after $loadRetryCount retries for ${url.take(60)}")
                retryUrl = null
                return
            }
            loadRetryCount++
            loadFileNow(url)
            handler.postDelayed(this, 1500)
        }
    }

    /**
     * Acts only on a change. While PiP is on, surfaceChanged does not update videoHeight, so
     * leaving PiP recomputes the subtitle size from the last non-PiP surface height.
     */
    override fun setPipActive(pipActive: Boolean) {
        if (this.pipActive != pipActive) {
            this.pipActive = pipActive
            if (!pipActive && initialized) {
                updateSubFontSize()
            }
        }
    }

    /**
     * Kept as a factor from 0 to 2 and sent to mpv in percent: 1.5 becomes 150, within the
     * volume-max of 200 set in initMpv. A value set before init is applied by initMpv's volume
     * option.
     */
    override fun setVolume(volume: Double) {
        this.volume = volume.coerceIn(0.0, 2.0)
        if (initialized) MPVLib.setPropertyDouble("volume", this.volume * 100.0)
    }

    /**
     * Every call first resets the aspect override to "-1", so a 4:3 or 16:9 choice does not carry
     * into other modes. An unknown mode only clears that override. The call does nothing before
     * init.
     */
    override fun setResizeMode(mode: String) {
        if (!initialized) return
        MPVLib.setPropertyString("video-aspect-override", "-1")
        when (mode) {
            "fill" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "1.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
            }
            "cover" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "1.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
            }
            "cinema" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.4114")
            }
            "zoom" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.2016")
            }
            "fit", "contain" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
            }
            "stretch" -> {
                MPVLib.setPropertyString("keepaspect", "no")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
            }
            "aspect_4_3" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
                MPVLib.setPropertyString("video-aspect-override", "4:3")
            }
            "aspect_16_9" -> {
                MPVLib.setPropertyString("keepaspect", "yes")
                MPVLib.setPropertyString("panscan", "0.0")
                MPVLib.setPropertyString("video-zoom", "0.0")
                MPVLib.setPropertyString("video-aspect-override", "16:9")
            }
        }
    }

    /**
     * Converts "#RRGGBB" to the ASS colour form &HAABBGGRR& with alpha 00, which reverses the byte
     * order: "#FF8000" becomes "&H000080FF&". Any other length after removing "#", such as an
     * 8-digit colour with alpha, gives the white fallback.
     */
    private fun toAssColor(hex: String): String {
        val rgb = hex.removePrefix("#")
        if (rgb.length != 6) return "&H00FFFFFF&"
        val r = rgb.substring(0, 2)
        val g = rgb.substring(2, 4)
        val b = rgb.substring(4, 6)
        return "&H00$b$g$r&"
    }

    /**
     * Sets all options through setOptionString before MPVLib.init, then registers property
     * observers and this event observer. Called once per attachView, before the SurfaceView
     * exists.
     */
    private fun initMpv() {
        // The font is copied into filesDir, which is also given below as mpv's config-dir.
        copyFontAsset()

        // If a core is still recorded as created, for example when an earlier instance was not
        // released, it is destroyed first so that create starts fresh. A failure to destroy is
        // logged and ignored.
        synchronized(mpvLock) {
            if (mpvCreated) {
                try {
                    MPVLib.destroy()
                } catch (e: Throwable) {
                    Log.w("MpvBackend", "Pre-create destroy failed: ${e.message}")
                }
                mpvCreated = false
            }
        }

        MPVLib.create(context)
        mpvCreated = true

        // Log level: warnings only.
        MPVLib.setOptionString("msg-level", "all=warn")
        MPVLib.addLogObserver(MpvLogger())

        MPVLib.setOptionString("config", "yes")
        MPVLib.setOptionString("config-dir", context.filesDir.path)
        MPVLib.setOptionString("gpu-shader-cache-dir", context.cacheDir.path)
        MPVLib.setOptionString("icc-cache-dir", context.cacheDir.path)
        MPVLib.setOptionString("profile", "fast")

        // Uses the context's display on API 30 and later, and the WindowManager default display
        // otherwise; with no display, 60 Hz is assumed for display-fps-override.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        }
        val hzDisplay = display?.refreshRate ?: 60f
        Log.i("PlayerChain", "[mpv] display refreshRate=$hzDisplay")
        MPVLib.setOptionString("display-fps-override", hzDisplay.toString())

        MPVLib.setOptionString("vo", "gpu")
        MPVLib.setOptionString("gpu-context", "android")
        MPVLib.setOptionString("opengl-es", "yes")

        // Unknown settings map to "mediacodec,mediacodec-copy" here, while setHwdec maps unknown
        // settings to "auto-safe".
        val actualHwdec = when (hwdecMode) {
            "no" -> "no"
            "mediacodec-copy" -> "mediacodec-copy"
            "mediacodec" -> "mediacodec,mediacodec-copy"
            "auto" -> "auto"
            "auto-safe" -> "auto-safe"
            else -> "mediacodec,mediacodec-copy"
        }
        Log.i("PlayerChain", "[mpv] init with hwdec=\"$actualHwdec\" (user setting=$hwdecMode)")
        MPVLib.setOptionString("hwdec", actualHwdec)
        // Restricts hardware decoding to the listed codecs.
        MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")

        // Language lists set before attachView take effect here; empty lists leave mpv's defaults.
        if (audioLanguages.isNotEmpty()) {
            MPVLib.setOptionString("alang", audioLanguages.joinToString(","))
        }
        if (subtitleLanguages.isNotEmpty()) {
            MPVLib.setOptionString("slang", subtitleLanguages.joinToString(","))
        }

        // Tries audiotrack first, then opensles.
        MPVLib.setOptionString("ao", "audiotrack,opensles")
        MPVLib.setOptionString("audio-set-media-role", "yes")
        MPVLib.setOptionString("volume-max", "200")
        MPVLib.setOptionString("volume", (volume * 100).toInt().toString())
        // Passthrough only for the codecs that the HDMI / digital outputs report.
        if (passthroughEnabled) {
            // Each reported codec becomes part of a comma list, for example ["ac3","eac3"] gives
            // "ac3,eac3".
            val pt = getPassthroughCodecs()
            if (pt.isNotEmpty()) {
                MPVLib.setOptionString("audio-spdif", pt.joinToString(","))
                Log.i("PlayerChain", "[mpv] passthrough enabled for: ${pt.joinToString(",")}")
            } else {
                Log.i("PlayerChain", "[mpv] passthrough skipped — no HDMI output accepts bitstream codecs")
            }
        }
        MPVLib.setOptionString("audio-channels", "auto-safe")
        MPVLib.setOptionString("audio-buffer", "1.0")
        MPVLib.setOptionString("framedrop", "decoder+vo")
        MPVLib.setOptionString("tls-verify", "yes")
        MPVLib.setOptionString("input-default-bindings", "yes")
        // 200 × 1024 × 1024 = 209715200 bytes, for both the forward and the backward demuxer
        // cache.
        MPVLib.setOptionString("demuxer-max-bytes", (200 * 1024 * 1024).toString())
        MPVLib.setOptionString("demuxer-max-back-bytes", (200 * 1024 * 1024).toString())
        MPVLib.setOptionString("cache", "yes")
        MPVLib.setOptionString("cache-secs", "20")
        MPVLib.setOptionString("cache-on-disk", "yes")
        MPVLib.setOptionString("cache-dir", context.cacheDir.path)
        MPVLib.setOptionString("demuxer-seekable-cache", "yes")
        MPVLib.setOptionString("force-seekable", "yes")
        // Floor of 60 s: a setting of 30 gives 60, 90 gives 90. networkTimeout is read only here,
        // so a value from setNetworkTimeout applies at the next attachView.
        MPVLib.setOptionString("network-timeout", max(networkTimeout, 60).toString())
        MPVLib.setOptionString("http-reconnect", "yes")
        MPVLib.setOptionString("stream-reconnect", "yes")
        // Options passed to libavformat for every stream opened by the demuxer.
        MPVLib.setOptionString("demuxer-lavf-o", "live_start_index=0,prefer_x_start=1,http_persistent=1")

        // The leanback feature identifies TV devices, which get clip tone mapping and no HDR peak
        // computation.
        val isTvDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        MPVLib.setOptionString("target-colorspace-hint", "yes")
        MPVLib.setOptionString("target-prim", "auto")
        MPVLib.setOptionString("target-trc", "auto")
        // strict=-2 allows libavcodec's experimental decoders.
        MPVLib.setOptionString("vd-lavc-o", "strict=-2")
        if (isTvDevice) {
            MPVLib.setOptionString("tone-mapping", "clip")
            MPVLib.setOptionString("hdr-compute-peak", "no")
        } else {
            MPVLib.setOptionString("tone-mapping", "auto")
            MPVLib.setOptionString("hdr-compute-peak", "auto")
            // Film grain is applied on the CPU.
            MPVLib.setOptionString("vd-lavc-film-grain", "cpu")
        }
        // Default subtitle outline and shadow; setSubtitleStyle replaces the border and shadow
        // values later.
        MPVLib.setOptionString("sub-margin-x", "48")
        MPVLib.setOptionString("sub-shadow-offset", "3")
        MPVLib.setOptionString("sub-shadow-color", "#80000000")
        MPVLib.setOptionString("sub-border-size", "3")
        MPVLib.setOptionString("sub-border-color", "#FF000000")
        MPVLib.setOptionString("blend-subtitles", "no")
        // ASS styles enabled: keep the script's own styling; disabled: force the user styling.
        MPVLib.setOptionString("sub-ass-override", if (assStylesEnabled) "no" else "force")
        if (assStylesEnabled) {
            MPVLib.setOptionString("sub-ass-force-margins", "yes")
        }
        MPVLib.setOptionString("sub-fix-timing", "yes")
        MPVLib.setOptionString("sub-use-margins", "yes")
        MPVLib.setOptionString("sub-codepage", "auto")
        MPVLib.setOptionString("embeddedfonts", "yes")
        MPVLib.setOptionString("sub-font", "Roboto")
        MPVLib.setOptionString("osd-fonts-dir", "/system/fonts")
        MPVLib.setOptionString("sub-fonts-dir", "/system/fonts")
        // No subtitle is chosen at load and no sidecar subtitle files are loaded, so subtitles
        // appear only through setSubtitleTrack or setExternalSubtitle.
        MPVLib.setOptionString("sid", "no")
        MPVLib.setOptionString("sub-auto", "no")

        // After this, `initialized` is true; almost every other method checks it before calling
        // MPVLib.
        MPVLib.init()
        initialized = true

        MPVLib.setOptionString("save-position-on-quit", "no")
        MPVLib.setOptionString("force-window", "no")
        MPVLib.setOptionString("idle", "once")

        // MPV_FORMAT_FLAG = 3, MPV_FORMAT_INT64 = 4, MPV_FORMAT_DOUBLE = 5
        MPVLib.observeProperty("pause", 3)            // MPV_FORMAT_FLAG
        MPVLib.observeProperty("duration", 5)         // MPV_FORMAT_DOUBLE
        MPVLib.observeProperty("track-list/count", 4) // MPV_FORMAT_INT64
        MPVLib.observeProperty("eof-reached", 3)      // MPV_FORMAT_FLAG
        MPVLib.observeProperty("core-idle", 3)        // MPV_FORMAT_FLAG
        MPVLib.observeProperty("paused-for-cache", 3) // MPV_FORMAT_FLAG — waiting for buffer
        MPVLib.observeProperty("seeking", 3)          // MPV_FORMAT_FLAG — seek in progress

        // From here on, mpv callbacks reach the eventProperty and event overloads below.
        MPVLib.addObserver(this)
    }

    /**
     * Stores the listener, builds the media session, initializes mpv, and only then adds the
     * SurfaceView, so the surface callbacks find `initialized` already set.
     */
    override fun attachView(parent: ViewGroup, listener: PlayerListener) {
        this.listener = listener

        // Session buttons go through this class's posting methods. Rewind and fast forward move 10
        // s from time-pos and do nothing when mpv gives none: at 5 s, rewind goes to 0, and within
        // 10 s of the end, fast forward lands on the duration. Skip previous and skip next reuse
        // them.
        mediaSession = MediaSessionCompat(context, "MpvPlayer").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { resumeSession() }
                override fun onPause() { pause() }
                override fun onStop() { pause() }
                override fun onRewind() {
                    val current = MPVLib.getPropertyDouble("time-pos") ?: return
                    seekTo((current - 10.0).coerceAtLeast(0.0))
                }
                override fun onFastForward() {
                    val current = MPVLib.getPropertyDouble("time-pos") ?: return
                    val dur = MPVLib.getPropertyDouble("duration") ?: return
                    seekTo((current + 10.0).coerceAtMost(dur))
                }
                // The session gives milliseconds: 90500 becomes 90.5 s.
                override fun onSeekTo(pos: Long) { seekTo(pos / 1000.0) }
                override fun onSkipToPrevious() { onRewind() }
                override fun onSkipToNext() { onFastForward() }
            })
            // Starts in STATE_NONE with the full action set; updatePlaybackState later publishes
            // only play, pause and seek actions.
            setPlaybackState(PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
                    or PlaybackStateCompat.ACTION_PLAY
                    or PlaybackStateCompat.ACTION_PAUSE
                    or PlaybackStateCompat.ACTION_STOP
                    or PlaybackStateCompat.ACTION_FAST_FORWARD
                    or PlaybackStateCompat.ACTION_REWIND
                    or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    or PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
                .build())
            isActive = true
        }

        initMpv()

        // Fills the parent and cannot take focus, so key focus stays with other views.
        surfaceView = SurfaceView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isFocusable = false
            isFocusableInTouchMode = false
        }
        surfaceView?.holder?.addCallback(object : SurfaceHolder.Callback {
            // Attaches the surface, then loads the held URL 300 ms later through requestLoad.
            // Without a held URL, vo is set back to "gpu", because surfaceDestroyed switched it to
            // "null".
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (!initialized) return
                MPVLib.attachSurface(holder.surface)
                MPVLib.setOptionString("force-window", "yes")
                surfaceReady = true
                val url = pendingUrl
                if (url != null) {
                    pendingUrl = null
                    handler.postDelayed({ requestLoad(url) }, 300)
                } else {
                    MPVLib.setPropertyString("vo", "gpu")
                }
            }

            // Tells mpv the new surface size.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                if (!initialized) return
                MPVLib.setPropertyString("android-surface-size", "${width}x$height")
                // The surface size also becomes the reference height for subtitle sizing, but only
                // while pipActive is false.
                if (!pipActive) onVideoSizeChanged(width, height)
            }

            // Switches to the null video output before detaching, so mpv no longer targets the
            // surface being destroyed.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (!initialized) return
                MPVLib.setPropertyString("vo", "null")
                MPVLib.setOptionString("force-window", "no")
                MPVLib.detachSurface()
                surfaceReady = false
            }
        })

        parent.addView(surfaceView)
    }

    /**
     * An empty URL or the current one is ignored, so reloading the same URL needs another URL
     * first. The per-file flags are reset, then the URL loads at once or waits for the surface.
     */
    override fun loadFile(url: String) {
        if (url.isEmpty()) return
        if (url == currentUrl) return

        currentUrl = url
        fileLoaded = false
        retryCount = 0
        externalSubAdded = false
        idle = false
        buffering = false
        coreIdle = false
        pausedForCache = false
        seeking = false

        if (surfaceReady) {
            requestLoad(url)
        } else {
            pendingUrl = url
        }
    }

    /**
     * Intentionally empty for this backend.
     */
    override fun setAudioUri(url: String) {}

    /**
     * Maps the app-facing id to mpv's track id from the cached audioTracks. An empty, repeated or
     * unknown id is ignored.
     */
    override fun setAudioTrack(trackId: String) {
        if (trackId.isEmpty()) return
        if (trackId == selectedAudioId) return
        val track = audioTracks.firstOrNull { it.id == trackId } ?: return
        selectedAudioId = trackId
        MPVLib.setPropertyInt("aid", track.mpvId)
    }

    /**
     * An empty id turns subtitles off and removes any external track. A repeated id returns after
     * logging. An id missing from the cache is logged and ignored.
     */
    override fun setSubtitleTrack(trackId: String) {
        val currentSubId = selectedSubtitleId
        val cacheIds = subtitleTracks.map { "${it.id}→mpv${it.mpvId}" }
        Log.d("MpvBackend", "setSubtitleTrack: '$trackId' (last='$currentSubId', cache=${cacheIds})")

        if (trackId == selectedSubtitleId) return

        if (trackId.isEmpty()) {
            selectedSubtitleId = trackId
            MPVLib.command(arrayOf("set", "sid", "no"))
            MPVLib.setPropertyBoolean("sub-visibility", false)
            if (externalSubtitleActive) {
                removeExternalSubtitleTracks()
                externalSubtitleActive = false
            }
            return
        }

        val track = subtitleTracks.firstOrNull { it.id == trackId }
        if (track == null) {
            Log.w("MpvBackend", "setSubtitleTrack: track '$trackId' not found in cache (${subtitleTracks.size} tracks: ${subtitleTracks.map { "${it.id}→mpv${it.mpvId}" }})")
            return
        }

        // When an external subtitle is showing, it is hidden and removed first, and the new track
        // is chosen 100 ms later, so the removal and the new selection are issued apart.
        val needsDelay = externalSubtitleActive || selectedSubtitleId == "__external__"
        selectedSubtitleId = trackId

        if (needsDelay) {
            MPVLib.setPropertyBoolean("sub-visibility", false)
            MPVLib.command(arrayOf("set", "sid", "no"))
            removeExternalSubtitleTracks()
            externalSubtitleActive = false

            Handler(Looper.getMainLooper()).postDelayed({
                selectSubtitleDelayed(track)
            }, 100)
        } else {
            MPVLib.command(arrayOf("set", "sid", track.mpvId.toString()))
            MPVLib.setPropertyBoolean("sub-visibility", true)
            Log.d("MpvBackend", "setSubtitleTrack: selected mpv sid=${track.mpvId}")
        }
    }

    /**
     * Runs from the delayed post in setSubtitleTrack.
     */
    private fun selectSubtitleDelayed(track: TrackInfo) {
        MPVLib.command(arrayOf("set", "sid", track.mpvId.toString()))
        MPVLib.setPropertyBoolean("sub-visibility", true)
        Log.d("MpvBackend", "setSubtitleTrack: delayed select mpv sid=${track.mpvId}")
    }

    /**
     * Walks the track list from the last index down, so removing one entry cannot shift the
     * positions of those still to be visited. Only subtitle tracks whose "external" flag reads
     * "yes" are removed, and any exception is logged.
     */
    private fun removeExternalSubtitleTracks() {
        try {
            val count = MPVLib.getPropertyInt("track-list/count") ?: 0
            Log.d("MpvBackend", "removeExternalSubtitleTracks: trackCount=$count")
            for (i in count - 1 downTo 0) {
                val type = MPVLib.getPropertyString("track-list/$i/type")
                if (type == "sub") {
                    val external = MPVLib.getPropertyString("track-list/$i/external") ?: "no"
                    if (external == "yes") {
                        val id = MPVLib.getPropertyInt("track-list/$i/id")
                        if (id != null) {
                            Log.d("MpvBackend", "removeExternalSubtitleTracks: removing sid=$id")
                            MPVLib.command(arrayOf("sub-remove", id.toString()))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MpvBackend", "removeExternalSubtitleTracks failed: ${e.message}")
        }
    }

    /**
     * These four post to `handler`, so they run on the main looper after any callback work already
     * queued.
     */
    override fun pause() {
        handler.post { pausePlayback() }
    }

    override fun resumeSession() {
        handler.post { resumePlayback() }
    }

    override fun seekTo(timeSeconds: Double) {
        handler.post { seekMpvPosition(timeSeconds) }
    }

    override fun togglePlayPause() {
        handler.post { togglePause() }
    }

    /**
     * Does nothing before init. It stops the load-retry loop and the ticker, restores the display
     * mode, releases the session, and removes the observer before destroying the core. It then
     * clears the shared created flag under the lock.
     */
    override fun release() {
        if (!initialized) return

        retryUrl = null
        handler.removeCallbacks(loadRetryRunnable)

        stopProgressTicker()
        restoreDisplayMode()
        mediaSession?.release()
        mediaSession = null

        MPVLib.removeObserver(this)

        MPVLib.destroy()
        initialized = false
        synchronized(mpvLock) { mpvCreated = false }
        listener = null
    }

    /**
     * Returns 0 before init or when mpv has no time-pos.
     */
    override val position: Double get() {
        if (!initialized) return 0.0
        return MPVLib.getPropertyDouble("time-pos") ?: 0.0
    }
    override fun setTitle(title: String) { this.title = title }
    /**
     * Clamped to 0.25–4, so 6 becomes 4. It is applied only when initialized and is not kept for a
     * later init.
     */
    override fun setSpeed(scale: Float) {
        val speed = scale.coerceIn(0.25f, 4f)
        if (initialized) MPVLib.setPropertyDouble("speed", speed.toDouble())
    }
    /**
     * Before init, only the field changes; initMpv reads it. Turning styles off does not reset
     * sub-ass-force-margins.
     */
    override fun setPreserveAssStyling(enabled: Boolean) {
        assStylesEnabled = enabled
        if (initialized) {
            MPVLib.setOptionString("sub-ass-override", if (enabled) "no" else "force")
            if (enabled) {
                MPVLib.setOptionString("sub-ass-force-margins", "yes")
            }
        }
    }
    /**
     * Sets pause directly rather than through `handler`.
     */
    override fun onHostPause() {
        if (initialized) MPVLib.setPropertyBoolean("pause", true)
    }
    /**
     * A missing pause value counts as playing.
     */
    override fun isPlaying(): Boolean {
        if (!initialized) return false
        return MPVLib.getPropertyBoolean("pause") != true
    }
    /**
     * Prefers the display size after aspect correction (dw/dh) and falls back to the coded size,
     * then 0.
     */
    override fun getVideoWidth(): Int {
        if (!initialized) return 0
        return MPVLib.getPropertyInt("video-params/dw")
            ?: MPVLib.getPropertyInt("video-params/w") ?: 0
    }
    override fun getVideoHeight(): Int {
        if (!initialized) return 0
        return MPVLib.getPropertyInt("video-params/dh")
            ?: MPVLib.getPropertyInt("video-params/h") ?: 0
    }

    /**
     * A positive value clears startPercent. On a loaded file it seeks at once; otherwise
     * loadFileNow applies it at the next load.
     */
    override fun setStartPosition(position: Double) {
        if (position == startPosition) return
        startPosition = position
        if (position > 0) startPercent = -1.0
        if (fileLoaded) seekTo(position)
    }

    /**
     * Unlike setStartPosition, this never seeks a loaded file; it only affects the next
     * loadFileNow.
     */
    override fun setStartPercent(percent: Double) {
        if (percent == startPercent) return
        startPercent = percent
        if (percent > 0) startPosition = -1.0
    }

    /**
     * Rebuilt right away only when a session exists; handleFileLoaded rebuilds it anyway.
     */
    override fun setMediaMetadata(metadata: Map<String, String>?) {
        mediaInfo = metadata
        if (mediaSession != null) updateMediaSession()
    }

    /**
     * An empty list is stored, but mpv's current slang is left as it is.
     */
    override fun setPreferredSubtitleLanguages(langs: List<String>) {
        this.subtitleLanguages = langs
        if (initialized && langs.isNotEmpty())
            MPVLib.setOptionString("slang", langs.joinToString(","))
    }
    /**
     * Same rule as above, for audio.
     */
    override fun setPreferredAudioLanguages(langs: List<String>) {
        this.audioLanguages = langs
        if (initialized && langs.isNotEmpty())
            MPVLib.setOptionString("alang", langs.joinToString(","))
    }
    /**
     * Enabling applies a source rate that is already known; disabling restores the saved display
     * mode.
     */
    override fun setAutoFrameRate(enabled: Boolean) {
        frameRateMatching = enabled
        if (enabled) {
            if (sourceFrameRate > 0f) applyDisplayRefreshRate(sourceFrameRate)
        } else restoreDisplayMode()
    }
    override fun setNetworkTimeout(networkTimeoutSeconds: Int) {
        networkTimeout = networkTimeoutSeconds
    }
    /**
     * After init, the new mode is applied to the running core; unknown values become "auto-safe".
     */
    override fun setHwdec(mode: String) {
        hwdecMode = mode
        if (initialized) MPVLib.setPropertyString("hwdec", when (mode) {
            "auto" -> "auto"
            "mediacodec" -> "mediacodec,mediacodec-copy"
            "mediacodec-copy" -> "mediacodec-copy"
            "no" -> "no"
            else -> "auto-safe"
        })
    }
    /**
     * Read only in initMpv, so it takes effect at the next attachView.
     */
    override fun setPassthroughEnabled(enabled: Boolean) {
        passthroughEnabled = enabled
    }
    override fun setExternalSubtitle(props: Map<String, String>?) {
        // Only a map with a non-empty "url" counts. It is applied at once when a file is loaded,
        // otherwise held until handleFileLoaded. A null or url-less map turns subtitles off on a
        // loaded file, and drops one held for the load.
        if (props != externalSubtitle) {
            // A map whose "url" is missing or empty becomes null, so {"url": ""} acts like null.
            externalSubtitle = props?.takeIf { !(it["url"] as String?).isNullOrEmpty() }
            // A new value always drops one still held for the load.
            pendingSubtitle = null
            if (externalSubtitle != null) {
                if (currentUrl.isNotEmpty() && fileLoaded) {
                    applyExternalSubtitle(externalSubtitle!!)
                } else {
                    pendingSubtitle = externalSubtitle
                }
            } else if (currentUrl.isNotEmpty() && fileLoaded) {
                MPVLib.command(arrayOf("set", "sid", "no"))
                MPVLib.setPropertyBoolean("sub-visibility", false)
            }
        }
    }

    /**
     * Stores the scale, then after init rebuilds the subtitle style: ASS overrides for font size,
     * outline and colour, plus mpv's plain-text subtitle properties.
     */
    override fun setSubtitleStyle(fontScale: Double, textColor: String?, backdrop: Boolean, backdropColor: String?) {
        subtitleScale = fontScale
        if (!initialized) return
        // Forces ASS overrides on so the style overrides below apply. This replaces the choice
        // made by setPreserveAssStyling or initMpv.
        MPVLib.setPropertyString("sub-ass-override", "yes")
        val fontSize = computeSubFontSize()
        // The backdrop option gives an outline of 2 in the ASS override and 0 without it.
        val outline = if (backdrop) "2" else "0"
        val sb = StringBuilder()
        sb.append("FontSize=$fontSize").append(",Outline=$outline")
        if (textColor != null) {
            sb.append(",PrimaryColour=").append(toAssColor(textColor))
        }
        MPVLib.setPropertyString("sub-ass-style-overrides", sb.toString())
        MPVLib.setPropertyString("sub-scale", fontScale.toString())
        // Sets sub-font-size to the same computed value as the ASS FontSize above.
        updateSubFontSize()
        MPVLib.setPropertyString("sub-color", textColor ?: "#FFFFFF")
        // With a backdrop, the border is thinner and there is no shadow; without one, there is no
        // border and the shadow is offset by 2.
        MPVLib.setPropertyString("sub-border-size", if (backdrop) "1.5" else "0")
        MPVLib.setPropertyString("sub-shadow-offset", if (backdrop) "0" else "2")
        MPVLib.setPropertyString("sub-shadow-color", "#80000000")
        // Expects "#AARRGGBB" and turns each byte into a 0–1 fraction in r/g/b/a order:
        // "#80000000" gives "0.0/0.0/0.0/0.5019607843137255". Any other length gives a fully
        // transparent background.
        if (backdropColor != null && backdropColor.length == 9) {
            val a = (backdropColor.substring(1, 3)).toInt(16) / 255.0
            val r = (backdropColor.substring(3, 5)).toInt(16) / 255.0
            val g = (backdropColor.substring(5, 7)).toInt(16) / 255.0
            val b = (backdropColor.substring(7, 9)).toInt(16) / 255.0
            MPVLib.setPropertyString("sub-back-color", "$r/$g/$b/$a")
        } else {
            MPVLib.setPropertyString("sub-back-color", "0/0/0/0")
        }
    }

    /**
     * Runs once per load, since FILE_LOADED and PLAYBACK_RESTART can both call it. The END_FILE
     * reload clears fileLoaded so that it runs again.
     */
    private fun handleFileLoaded() {
        if (fileLoaded) return
        fileLoaded = true

        duration = MPVLib.getPropertyDouble("duration") ?: 0.0
        // Log which hardware decoder and codec ended up handling the stream.
        val hwdecCurrent = MPVLib.getPropertyString("hwdec-current") ?: "unknown"
        val videoCodec = MPVLib.getPropertyString("video-codec") ?: "unknown"
        Log.i("PlayerChain", "[mpv] file loaded — hwdec-current=\"$hwdecCurrent\" video-codec=\"$videoCodec\"")

        // Uses the container rate, then mpv's estimate, then 0; 0 skips all frame-rate handling.
        val containerFps = MPVLib.getPropertyDouble("container-fps")
        val estimatedFps = MPVLib.getPropertyDouble("estimated-vf-fps")
        val fps: Double = containerFps?.takeIf { it > 0 }
            ?: estimatedFps?.takeIf { it > 0 } ?: 0.0

        if (fps > 0) {
            sourceFrameRate = fps.toFloat()
            Log.i("PlayerChain", "[mpv][frr] detected source frameRate=$fps auto=$frameRateMatching")
            if (frameRateMatching) applyDisplayRefreshRate(sourceFrameRate)
        }

        // The track caches must be filled before the lists and selections below are built.
        refreshTracks()

        val info = mutableMapOf<String, Any>(
            "duration" to duration,
            "audioTracks" to buildAudioTrackList(),
            "subtitleTracks" to buildSubtitleTrackList(),
            "backend" to "mpv"
        )

        // The selected ids come from mpv's aid and sid, mapped back to app ids through the caches.
        val selectedAudioTrack = findSelectedAudioTrack()
        if (selectedAudioTrack != null) info["selectedAudioTrackId"] = selectedAudioTrack["id"] as String

        val selectedSubTrack = findSelectedSubtitleTrack()
        if (selectedSubTrack != null) info["selectedSubtitleTrackId"] = selectedSubTrack["id"] as String

        listener?.onReady(info)

        updateMediaSession()
        updatePlaybackState(false)
        // Media session and ticker start only once the file is loaded.
        startProgressTicker()

        // The held external subtitle is added after onReady, so it is not in that track list. The
        // track-count change it causes then reaches the listener through reportTracks.
        val pending = pendingSubtitle
        if (pending != null) {
            applyExternalSubtitle(pending)
            pendingSubtitle = null
        }
    }

    /**
     * Rebuilds both caches from mpv's track list. Entries without a type or id are skipped, and
     * types other than audio and sub are ignored. App ids count tracks of each type in order, not
     * mpv ids: for [video 1, audio 1, audio 2, sub 1], the ids are audio_0 to 1, audio_1 to 2 and
     * subtitle_0 to 1.
     */
    private fun refreshTracks() {
        val count = MPVLib.getPropertyInt("track-list/count") ?: 0
        trackCount = count
        val audio = mutableListOf<TrackInfo>()
        val subs = mutableListOf<TrackInfo>()
        for (i in 0 until count) {
            val type = MPVLib.getPropertyString("track-list/$i/type") ?: continue
            val mpvId = MPVLib.getPropertyInt("track-list/$i/id") ?: continue
            // A missing language becomes "und", so the "Audio N" and "Subtitle N" labels appear
            // only when mpv returns an empty string.
            val lang = MPVLib.getPropertyString("track-list/$i/lang") ?: "und"
            val trackTitle = MPVLib.getPropertyString("track-list/$i/title") ?: ""
            val codec = MPVLib.getPropertyString("track-list/$i/codec") ?: ""
            val channels = MPVLib.getPropertyInt("track-list/$i/demux-channel-count") ?: 0
            val bitrate = MPVLib.getPropertyInt("track-list/$i/demux-bitrate") ?: 0
            val isDefault = MPVLib.getPropertyBoolean("track-list/$i/default") ?: false
            val isForced = MPVLib.getPropertyBoolean("track-list/$i/forced") ?: false
            val hearingImpaired = MPVLib.getPropertyBoolean("track-list/$i/hearing-impaired") ?: false
            val visualImpaired = MPVLib.getPropertyBoolean("track-list/$i/visual-impaired") ?: false
            if (type == "audio") {
                val index = audio.size
                val label = if (trackTitle.isEmpty()) {
                    if (lang.isEmpty()) "Audio ${index + 1}" else lang
                } else trackTitle
                Log.i("PlayerTrackLang", "[mpv audio $index] lang='$lang' title='$trackTitle'")
                // The arguments are positional: hearingImpaired fills isSDH and visualImpaired
                // fills isAudioDescription.
                audio.add(TrackInfo(mpvId, "audio_$index", type, lang, label, codec, bitrate, channels, index,
                    isDefault, isForced, hearingImpaired, visualImpaired))
            } else if (type == "sub") {
                val index = subs.size
                val label = if (trackTitle.isEmpty()) {
                    if (lang.isEmpty()) "Subtitle ${index + 1}" else lang
                } else trackTitle
                // Tracks whose title or label says "forced" count as forced too.
                val forced = isForced || isForcedLabel(trackTitle) || isForcedLabel(label)
                subs.add(TrackInfo(mpvId, "subtitle_$index", type, lang, label, codec, bitrate, channels, index,
                    isDefault, forced, hearingImpaired, visualImpaired))
            }
        }
        audioTracks = audio
        subtitleTracks = subs
    }

    /**
     * Null or blank text never counts as forced.
     */
    private fun isForcedLabel(text: String?): Boolean {
        if (text == null || text.isBlank()) return false
        return forcedPattern.containsMatchIn(text)
    }

    /**
     * Builds session metadata from mediaInfo. The title is the episode title, then the show title,
     * then setTitle's value, and the duration is in milliseconds.
     */
    private fun updateMediaSession() {
        val mi = mediaInfo
        val show = (mi?.get("showTitle") as String?)?.takeIf { it.isNotEmpty() }
        val ep = (mi?.get("episodeTitle") as String?)?.takeIf { it.isNotEmpty() }
        val isEp = (mi?.get("mediaType") as String?) == "episode"
        val sNum = (mi?.get("season") as String?)?.toIntOrNull()
        val eNum = (mi?.get("episode") as String?)?.toIntOrNull()
        val builder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, ep ?: show ?: title)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (duration * 1000).toLong())

        //   TV show       → ARTIST = showTitle, ALBUM = "S01E05"
        //   Movie / other → ARTIST = year, ALBUM = fixed label
        if (isEp && show != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, show)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, show)
            // Season 1 episode 5 gives "S01E05"; without both numbers, the album is the show
            // title. An episode without a show title gets no artist or album.
            val album = if (sNum != null && eNum != null) "S%02dE%02d".format(sNum, eNum) else show
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
        } else if (!isEp) {
            val year = (mi?.get("year") as String?)?.takeIf { it.isNotEmpty() }
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, year ?: "mediaplayer.example")
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "mediaplayer.example")
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "mediaplayer.example")
        }

        // Written for any media type whose season and episode both parse as integers.
        if (sNum != null && eNum != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "S%02dE%02d".format(sNum, eNum))
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, eNum.toLong())
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, sNum.toLong())
        }

        // Year goes to METADATA_KEY_YEAR regardless of mediaType.
        (mi?.get("year") as String?)?.toLongOrNull()?.let {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, it)
        }

        // Populate both the artwork URIs and, once downloaded, the artwork bitmap.
        val artworkUri = mi?.get("artworkUri") as String?
        if (!artworkUri.isNullOrEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUri)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUri)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artworkUri)
            // The bitmap is keyed off `artworkUrl` so a stale download from a previous
            // title never bleeds through to the new metadata.
            val bmp = if (artworkUrl == artworkUri) artwork else null
            if (bmp != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp)
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bmp)
            } else if (artworkUrl != artworkUri) {
                downloadArtwork(artworkUri)
            }
        }

        // Uses the first non-empty id in the order imdbId, tmdbId, traktId.
        val id = (mi?.get("imdbId") as String?)?.takeIf { it.isNotEmpty() }
            ?: (mi?.get("tmdbId") as String?)?.takeIf { it.isNotEmpty() }
            ?: (mi?.get("traktId") as String?)?.takeIf { it.isNotEmpty() }
        if (id != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
        }

        val displayTitle = ep ?: show ?: title
        val logArtUri = artworkUri?.take(70) ?: "NONE"
        Log.i("PlayerMediaSession", "MPV apply → title='$displayTitle' isEpisode=$isEp " +
            "artwork=$logArtUri " +
            "bitmap=${if (artwork != null && artworkUrl == artworkUri) "LOADED" else "pending/none"} " +
            "showTitle=${show ?: "EMPTY(→raw fallback)"}")
        mediaSession?.setMetadata(builder.build())
    }

    /**
     * Publishes the state with the position in milliseconds and a speed of 0 when paused or 1 when
     * playing.
     */
    private fun updatePlaybackState(isPaused: Boolean) {
        val state = if (isPaused)
            PlaybackStateCompat.STATE_PAUSED
        else
            PlaybackStateCompat.STATE_PLAYING
        val pos = ((MPVLib.getPropertyDouble("time-pos") ?: 0.0) * 1000).toLong()
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
                    or PlaybackStateCompat.ACTION_PLAY
                    or PlaybackStateCompat.ACTION_PAUSE
                    or PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, pos, if (isPaused) 0f else 1f)
                .build()
        )
    }

    /**
     * artworkUrl is set before the thread starts, so later updateMediaSession calls do not start
     * the same download again. The fetch runs off the main thread with 8 s timeouts; any exception
     * or an undecodable body gives null, and the result is posted back to `handler`.
     */
    private fun downloadArtwork(url: String) {
        artworkUrl = url
        Log.i("PlayerMediaSession", "MPV artwork download → ${url.take(80)}")
        Thread {
            val bmp = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doInput = true
                conn.connect()
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            handler.post { onArtworkLoaded(url, bmp) }
        }.start()
    }

    private fun onArtworkLoaded(url: String, bmp: Bitmap?) {
        // A result for a URL that is no longer current is dropped.
        if (artworkUrl != url) return
        if (bmp != null) {
            artwork = bmp
            Log.i("PlayerMediaSession", "MPV artwork loaded ${bmp.width}x${bmp.height} → re-applying")
            updateMediaSession()
        } else {
            artworkUrl = null // allow retry on next updateMediaSession call
            Log.w("PlayerMediaSession", "MPV artwork download FAILED → ${url.take(80)}")
        }
    }

    /**
     * The commentary, dub and original flags are always false for this backend.
     */
    private fun buildAudioTrackList(): List<Map<String, Any?>> {
        return audioTracks.map {
            mapOf(
                "id" to it.id,
                "language" to it.language,
                "label" to it.label,
                "codecs" to it.codec,
                "bitrate" to it.bitrate,
                "channelCount" to it.channelCount,
                "index" to it.index,
                "isDefault" to it.isDefault,
                "isAudioDescription" to it.isAudioDescription,
                "isCommentary" to false,
                "isDub" to false,
                "isOriginal" to false,
            )
        }
    }

    private fun buildSubtitleTrackList(): List<Map<String, Any?>> {
        return subtitleTracks.map {
            mapOf(
                "id" to it.id,
                "language" to it.language,
                "label" to it.label,
                "index" to it.index,
                "codec" to it.codec,
                "isDefault" to it.isDefault,
                "isForced" to it.isForced,
                "isSDH" to it.isSDH,
            )
        }
    }

    /**
     * Returns null when mpv gives no integer aid or it matches no cached track.
     */
    private fun findSelectedAudioTrack(): Map<String, Any?>? {
        val mpvAid = MPVLib.getPropertyInt("aid") ?: return null
        val track = audioTracks.firstOrNull { it.mpvId == mpvAid } ?: return null
        return mapOf("id" to track.id, "language" to track.language, "label" to track.label)
    }

    private fun findSelectedSubtitleTrack(): Map<String, Any?>? {
        val mpvSid = MPVLib.getPropertyInt("sid") ?: return null
        val track = subtitleTracks.firstOrNull { it.mpvId == mpvSid } ?: return null
        return mapOf("id" to track.id, "language" to track.language, "label" to track.label)
    }

    private fun startProgressTicker() {
        // A file loaded after another replaces its ticker rather than adding a second one.
        stopProgressTicker()
        // Reports every second. It reschedules itself even when not initialized and stops only
        // through stopProgressTicker.
        progressTicker = object : Runnable {
            override fun run() {
                if (initialized) {
                    val pos = MPVLib.getPropertyDouble("time-pos") ?: 0.0
                    // Falls back to the last known duration when mpv returns none.
                    val dur = MPVLib.getPropertyDouble("duration") ?: duration
                    val cache = (MPVLib.getPropertyDouble("demuxer-cache-time") ?: 0.0)
                    // demuxer-cache-time is already an absolute position: time-pos 120 s with
                    // 18.5 s cached gives 138.5. It is never reported below time-pos.
                    val buffered = cache.coerceAtLeast(pos)
                    listener?.onProgress(mapOf("currentTime" to pos, "duration" to dur, "bufferedTime" to buffered))
                }
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(progressTicker!!)
    }

    private fun stopProgressTicker() {
        progressTicker?.let { handler.removeCallbacks(it) }
        progressTicker = null
    }

    override fun eventProperty(property: String) {}

    /**
     * Each flag is reposted to `handler` before it touches any state.
     */
    override fun eventProperty(property: String, value: Boolean) {
        when (property) {
            "pause" -> handler.post {
                paused = value
                listener?.onPlayPauseChanged(mapOf("paused" to value))
                updatePlaybackState(value)
                updateBufferingState()
            }
            "core-idle" -> handler.post {
                coreIdle = value
                updateBufferingState()
            }
            "paused-for-cache" -> handler.post {
                pausedForCache = value
                updateBufferingState()
            }
            "seeking" -> handler.post {
                seeking = value
                updateBufferingState()
            }
            "eof-reached" -> if (value) handler.post {
                if (fileLoaded) {
                    stopProgressTicker()
                    // The file played to its end, so the END_FILE that follows is no failure to retry.
                    retryCount = maxRetries
                    listener?.onPlayPauseChanged(mapOf("paused" to true))
                    listener?.onEnd()
                }
            }
        }
    }

    /**
     * Compared on the main looper: a count going from 3 to 4 after a sub-add on a loaded file
     * sends a fresh track list, while an unchanged count sends nothing.
     */
    override fun eventProperty(property: String, value: Long) {
        when (property) {
            "track-list/count" -> {
                val v = value.toInt()
                handler.post {
                    val changed = trackCount != v
                    trackCount = v
                    if (changed && fileLoaded) reportTracks()
                }
            }
        }
    }

    override fun eventProperty(property: String, value: String) {}
    override fun eventProperty(property: String, value: Double) {
        // Keeps the cached duration current for the ticker and the media session.
        if (property == "duration") handler.post { duration = value }
    }

    override fun event(eventId: Int) {
        // MPV_EVENT_START_FILE=6, MPV_EVENT_END_FILE=7, MPV_EVENT_FILE_LOADED=8, MPV_EVENT_PLAYBACK_RESTART=21
        when (eventId) {
            // START_FILE means mpv took the loadfile, so the 1.5 s re-issue loop started by
            // requestLoad is cancelled. retryCount is kept, as each retry reload starts a file too.
            6 -> handler.post {
                retryUrl = null
                handler.removeCallbacks(loadRetryRunnable)
            }
            // END_FILE before FILE_LOADED is reported as a load failure. After a successful load,
            // the same URL is reloaded from the last time-pos after retryDelayMs. retryCount is
            // cleared again by loadFile and PLAYBACK_RESTART. While retryUrl is set, mpv has not
            // started the requested file yet, so the END_FILE is the previous file's.
            7 -> handler.post {
                if (retryUrl != null) return@post
                if (!fileLoaded) {
                    listener?.onError(mapOf("message" to "Failed to load media", "code" to -1))
                } else if (currentUrl.isNotEmpty() && retryCount < maxRetries) {
                    // Unexpected end of file after loading: reload at the current position.
                    retryCount++
                    val resumeAt = MPVLib.getPropertyDouble("time-pos") ?: 0.0
                    Log.i("MpvBackend", "Unexpected END_FILE — retry $retryCount/$maxRetries at ${resumeAt}s")
                    val endedUrl = currentUrl
                    handler.postDelayed({
                        // A file chosen meanwhile by loadFile is not the one that ended.
                        if (!initialized || currentUrl != endedUrl) return@postDelayed
                        // loadFileNow then sets "start" to this position.
                        startPosition = resumeAt
                        fileLoaded = false
                        loadFileNow(currentUrl)
                    }, retryDelayMs)
                }
            }
            8 -> handler.post { handleFileLoaded() }
            // The first restart after loadFile sends a no-argument onReady, and it also completes
            // a load whose FILE_LOADED had not been handled.
            21 -> handler.post {
                if (!idle) {
                    idle = true
                    listener?.onReady()
                }
                // If playback restarts before FILE_LOADED was handled,
                // handle the "loaded" transition here instead.
                if (!fileLoaded) {
                    handleFileLoaded()
                }
                retryCount = 0
            }
        }
    }

    /**
     * A missing pause value counts as paused, so toggling resumes.
     */
    private fun togglePause() {
        if (!initialized) return
        val isPaused = MPVLib.getPropertyBoolean("pause") ?: true
        MPVLib.setPropertyBoolean("pause", !isPaused)
    }

    private fun resumePlayback() {
        if (!initialized) return
        MPVLib.setPropertyBoolean("pause", false)
    }

    private fun pausePlayback() {
        if (!initialized) return
        MPVLib.setPropertyBoolean("pause", true)
    }

    /**
     * Seeks to an absolute time in seconds, for example "90.5".
     */
    private fun seekMpvPosition(timeSeconds: Double) {
        if (!initialized) return
        MPVLib.command(arrayOf("seek", timeSeconds.toString(), "absolute"))
    }

    /**
     * A subtitle without a url is ignored; the label and language have defaults. sid is turned
     * off, then sub-add with "select" adds and chooses the new track. The "__external__" marker
     * makes the next setSubtitleTrack use its delayed path.
     */
    private fun applyExternalSubtitle(subtitle: Map<String, Any?>) {
        val url = subtitle["url"] as String? ?: return
        val label = subtitle["label"] as String? ?: "External subtitle"
        val language = subtitle["language"] as String? ?: "und"

        externalSubAdded = true
        externalSubtitleActive = true
        selectedSubtitleId = "__external__"
        MPVLib.command(arrayOf("set", "sid", "no"))
        MPVLib.command(arrayOf("sub-add", url, "select", label, language))
        MPVLib.setPropertyBoolean("sub-visibility", true)
    }

    /**
     * Called with the surface size, not the video's, and only while PiP is off. A zero width or
     * height is ignored.
     */
    private fun onVideoSizeChanged(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            videoWidth = width
            videoHeight = height
            if (initialized) updateSubFontSize()
        }
    }

    /**
     * Does nothing unless mpv is initialized and a surface is ready. Otherwise it clears the
     * selections and caches of the previous file, starts the load, and arms the re-issue loop.
     */
    private fun requestLoad(url: String) {
        if (initialized && surfaceReady) {
            selectedAudioId = ""
            selectedSubtitleId = ""
            externalSubtitleActive = false
            audioTracks = emptyList()
            subtitleTracks = emptyList()
            retryUrl = url
            loadRetryCount = 0
            loadFileNow(url)
            handler.postDelayed(loadRetryRunnable, 1500)
        }
    }

    /**
     * Sets mpv's "start" before each loadfile: a startPosition of 90.0 gives "+90.0", a
     * startPercent of 42.5 gives "42.5%", and neither gives "none". The call then unpauses.
     */
    private fun loadFileNow(url: String) {
        if (startPosition > 0) {
            MPVLib.setPropertyString("start", "+$startPosition")
        } else if (startPercent > 0) {
            MPVLib.setPropertyString("start", "$startPercent%")
        } else {
            MPVLib.setPropertyString("start", "none")
        }
        MPVLib.command(arrayOf("loadfile", url))
        MPVLib.setPropertyBoolean("pause", false)
    }

    /**
     * Like handleFileLoaded's report, but with no duration and sent through onTracksRefresh.
     */
    private fun reportTracks() {
        refreshTracks()
        val info = mutableMapOf<String, Any>(
            "audioTracks" to buildAudioTrackList(),
            "subtitleTracks" to buildSubtitleTrackList()
        )
        val selectedAudio = findSelectedAudioTrack()
        if (selectedAudio != null) info["selectedAudioTrackId"] = selectedAudio["id"] as String
        val selectedSub = findSelectedSubtitleTrack()
        if (selectedSub != null) info["selectedSubtitleTrackId"] = selectedSub["id"] as String
        externalSubAdded = false
        listener?.onTracksRefresh(info)
    }

    /**
     * Stays silent until the file is loaded or the first restart is seen. Buffering means waiting
     * on the cache, seeking, or the core idling while not paused; for example, coreIdle true with
     * paused false gives reason "network", and any seek gives "seek". Only transitions are sent.
     */
    private fun updateBufferingState() {
        if (!fileLoaded && !idle) return
        val isBuffering = pausedForCache || seeking || (coreIdle && !paused)
        if (isBuffering != buffering) {
            buffering = isBuffering
            val reason = if (seeking) "seek" else "network"
            val payload = if (isBuffering) mapOf<String, Any>(
                "isBuffering" to true,
                "reason" to reason
            ) else mapOf<String, Any>(
                "isBuffering" to false
            )
            listener?.onBufferingChange(payload)
        }
    }

    /**
     * Runs on the activity's UI thread. It considers only modes with the current physical
     * resolution and needs more than one of them.
     */
    private fun applyDisplayRefreshRate(fps: Float) {
        if (!frameRateMatching || fps <= 0) return
        val activity = findActivity() ?: return

        activity.runOnUiThread {
            try {
                val window = activity.window ?: return@runOnUiThread
                val display = window.decorView.display ?: return@runOnUiThread
                val supportedModes = display.supportedModes
                val currentMode = display.mode
                if (supportedModes.size <= 1) return@runOnUiThread

                val rrChange = supportedModes.filter {
                    it.physicalWidth == currentMode.physicalWidth &&
                    it.physicalHeight == currentMode.physicalHeight
                }
                if (rrChange.size <= 1) return@runOnUiThread

                // Prefer the highest rate that is a whole multiple of the source rate,
                // else fall back to the highest rate available.
                val targetFps = snapFrameRate(fps)
                var matchMode: Display.Mode? = null
                var highestMode = currentMode
                // A 24 fps source with 24, 50 and 60 Hz modes picks 24, the only whole multiple. A
                // 30 fps source with 50 and 60 Hz picks 60. A 23.976 source with only 50 and 60 Hz
                // has no multiple, so the highest mode, 60, is used.
                for (mode in rrChange) {
                    if (snapFrameRate(mode.refreshRate) > snapFrameRate(highestMode.refreshRate)) highestMode = mode
                    if (snapFrameRate(mode.refreshRate) >= targetFps && snapFrameRate(mode.refreshRate) % targetFps <= 0.0001f &&
                        (matchMode == null || snapFrameRate(mode.refreshRate) > snapFrameRate(matchMode.refreshRate))) {
                        matchMode = mode
                    }
                }
                val bestMode = matchMode ?: highestMode

                // The window's preference changes only when the best mode differs; the first
                // change saves the original preference.
                if (bestMode.modeId != currentMode.modeId) {
                    if (!displayModeChanged) {
                        originalDisplayModeId = window.attributes.preferredDisplayModeId
                        displayModeChanged = true
                    }
                    val attributes = window.attributes
                    attributes.preferredDisplayModeId = bestMode.modeId
                    window.attributes = attributes
                    Log.i("PlayerChain", "[mpv][frr] switch refreshRate=${currentMode.refreshRate}→${bestMode.refreshRate} fps=$fps")
                }
            } catch (e: Throwable) {
                Log.w("PlayerChain", "[mpv][frr] failed: ${e.message}")
            }
        }
    }

    /**
     * Does nothing unless a switch was made. The flag is cleared on the UI thread after the
     * original preference is put back.
     */
    private fun restoreDisplayMode() {
        if (!displayModeChanged) return
        val activity = findActivity() ?: return
        activity.runOnUiThread {
            try {
                val window = activity.window ?: return@runOnUiThread
                val attributes = window.attributes
                attributes.preferredDisplayModeId = originalDisplayModeId
                window.attributes = attributes
                displayModeChanged = false
                Log.i("PlayerChain", "[mpv][frr] restored preferredDisplayModeId")
            } catch (_: Throwable) { }
        }
    }

    /**
     * Snaps measured rates to standard ones so the modulo test in applyDisplayRefreshRate works:
     * 23.97 becomes 23.976025 and 59.95 becomes 59.94006. Rates outside the bands, such as 48, or
     * exactly on a band edge, such as 23.99, are returned unchanged.
     */
    private fun snapFrameRate(fps: Float): Float {
        return when {
            fps > 23.95 && fps < 23.99 -> 23.976025f
            fps > 23.99 && fps < 24.1 -> 24.0f
            fps > 24.9 && fps < 25.1 -> 25.0f
            fps > 29.95 && fps < 29.985 -> 29.97003f
            fps > 29.985 && fps < 30.1 -> 30.0f
            fps > 49.9 && fps < 50.1 -> 50.0f
            fps > 59.9 && fps < 59.97 -> 59.94006f
            fps > 59.97 && fps < 60.1 -> 60.0f
            else -> fps
        }
    }

    /**
     * Only HDMI, HDMI ARC, HDMI eARC and digital line outputs count. A device whose encodings
     * cannot be read contributes nothing, and the set removes codecs reported by more than one
     * device.
     */
    private fun getPassthroughCodecs(): List<String> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val codecs = mutableSetOf<String>()
        for (dev in outputs) {
            if (dev.type != AudioDeviceInfo.TYPE_HDMI &&
                dev.type != AudioDeviceInfo.TYPE_HDMI_ARC &&
                dev.type != AudioDeviceInfo.TYPE_HDMI_EARC &&
                dev.type != AudioDeviceInfo.TYPE_LINE_DIGITAL) continue
            val encodings = try {
                dev.encodings
            } catch (_: Throwable) {
                intArrayOf()
            }
            for (enc in encodings) {
                when (enc) {
                    AudioFormat.ENCODING_AC3 -> codecs.add("ac3")
                    AudioFormat.ENCODING_E_AC3 -> codecs.add("eac3")
                    AudioFormat.ENCODING_DTS -> codecs.add("dts")
                    AudioFormat.ENCODING_DTS_HD -> codecs.add("dts-hd")
                    AudioFormat.ENCODING_DOLBY_TRUEHD -> codecs.add("truehd")
                }
            }
        }
        return codecs.toList()
    }

    /**
     * Unwraps ContextWrapper layers, at most ten, until an Activity is found; null otherwise.
     */
    private fun findActivity(): Activity? {
        var ctx: Context = context
        for (i in 0..9) {
            if (ctx is Activity) return ctx
            if (ctx is ContextWrapper) ctx = ctx.baseContext else break
        }
        return null
    }

    private fun updateSubFontSize() {
        if (!initialized) return
        MPVLib.setPropertyString("sub-font-size", computeSubFontSize().toString())
    }

    /**
     * For example, a phone with a smallest width of 411 dp gives 23.84 dp, inside 18–28. At
     * density 2.625 and a reference height of 1080, that is 23.84 × 2.625 × 1.35 × 720 / 1080 ≈
     * 56.3, so 56. The result is clamped to 12–200.
     */
    private fun computeSubFontSize(): Int {
        val config = context.resources.configuration
        val isTv = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        val smallestDp = config.smallestScreenWidthDp.toFloat()
        val fontSizeDp = if (isTv) {
            // TV: 5.8% of the smallest screen width.
            smallestDp * 0.058f
        } else {
            // Phones: clamped to 18–28 dp.
            max(18f, smallestDp * 0.058f).coerceAtMost(28f)
        }
        val density = context.resources.displayMetrics.density
        // Uses the last surface height from surfaceChanged, else the screen height in pixels. If
        // both are 0, the float division gives infinity and the clamp returns 200.
        val refHeight = if (videoHeight > 0) videoHeight else (config.screenHeightDp * density).toInt()
        // ASS sizes are in script pixels on a 720-line reference height.
        val subFontSize = (fontSizeDp * density * 1.35f * 720f) / refHeight
        return subFontSize.toInt().coerceIn(12, 200)
    }

    /**
     * Copied from the assets once; an existing file is kept, and a failure is only logged.
     */
    private fun copyFontAsset() {
        val fontFile = File(context.filesDir, "subfont.ttf")
        if (fontFile.exists()) return

        try {
            context.assets.open("subfont.ttf").use { input ->
                fontFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            Log.w("MpvBackend", "Failed to copy subfont.ttf: ${e.message}")
        }
    }

    /**
     * mpvId is mpv's own track id, used for aid and sid; id is the positional app-facing id built
     * in refreshTracks.
     */
    private data class TrackInfo(
        val mpvId: Int,
        val id: String,
        val type: String,
        val language: String,
        val label: String,
        val codec: String,
        val bitrate: Int,
        val channelCount: Int,
        val index: Int,
        val isDefault: Boolean,
        val isForced: Boolean,
        val isSDH: Boolean,
        val isAudioDescription: Boolean,
    )
}
