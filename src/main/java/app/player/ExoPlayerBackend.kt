/*
 * Wraps a Media3 ExoPlayer behind PlayerControls. attachView inflates the PlayerView and calls
 * createPlayer. loadFile and the setters record state and post a coalesced prepareMedia onto the
 * main-looper handler. The Player.Listener built in createPlayer turns state, track, video-size
 * and error callbacks into PlayerListener events. Every network read goes through a resolving data
 * source that looks up activeHttpFactory each time a data source is created. A host that failed
 * with an SSL error is therefore reloaded through an OkHttp client without rebuilding the player.
 * Per-load flags such as playbackReady, firstFrameRendered and mpvSwapRequested are reset in
 * loadFile and decide how later callbacks and setters behave.
 */
package app.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaExtractor
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import lorvenex.TransparentGzipInterceptor
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * ExoPlayer-based playback backend.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class ExoPlayerBackend(private val context: Context) : PlayerControls {

    /**
     * Null before attachView and after release; every use goes through a null check, so calls made
     * outside that window do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Built together with each player in createPlayer and released with it in release and in the
     * hard retry path.
     */
    private var mediaSession: MediaSession? = null
    private var playerView: PlayerView? = null
    /**
     * Set by createPlayer; handlePlayerError compares activeHttpFactory against it by identity to
     * tell whether the OkHttp fallback is already in use.
     */
    private var defaultHttpFactory: DefaultHttpDataSource.Factory? = null
    /**
     * Created on first need by getOkHttpFactory and then reused for every later fallback host.
     */
    private var okHttpFactory: OkHttpDataSource.Factory? = null

    // HTTP factory used by the data source; switched to the OkHttp one for SSL fallback hosts
    @Volatile
    private var activeHttpFactory: HttpDataSource.Factory? = null
    /**
     * Kept so prepareMedia can wrap the same upstream (with auth headers and fallback switching)
     * when merging a separate audio URL.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * The ticker currently posted, kept so stopProgressTicker removes exactly that runnable.
     */
    private var progressTicker: Runnable? = null
    /**
     * One shared instance, so removeCallbacks can cancel any pending post of it before it is
     * re-armed.
     */
    private val videoFrameWatchdog = Runnable { checkVideoFrameWatchdog() }
    /**
     * Set in attachView and cleared in release; all events go through ?. so callbacks that arrive
     * after release are dropped.
     */
    private var eventListener: PlayerListener? = null
    /**
     * The video URL exactly as loaded, credentials included; loadFile ignores a repeat of it, and
     * an empty value makes scheduleReprepare skip preparing.
     */
    private var url: String = ""
    // Basic credentials from the video URL; sent only with requests to the video URL's host.
    private var authHost: String? = null
    /**
     * Empty when the URL carries no user info; the ResolvingDataSource adds these headers only to
     * requests whose host equals authHost.
     */
    private var authHeaders: Map<String, String> = emptyMap()
    /**
     * When not empty, prepareMedia merges this audio stream with the video instead of loading one
     * media item.
     */
    private var audioUrl: String = ""
    /**
     * Read by key: "url", "language" and "label"; setExternalSubtitle stores null instead of a map
     * without a URL.
     */
    private var externalSubtitleMap: Map<String, String>? = null
    /**
     * True from the first STATE_READY after a load. prepareMedia uses it to tell a re-prepare,
     * which keeps the position and audio choice, from a fresh load. Several setters act at once
     * only when it is true.
     */
    private var playbackReady = false
    /**
     * Set by onRenderedFirstFrame; once true, the watchdog and the unsupported-video check stop
     * firing for this load.
     */
    private var firstFrameRendered = false
    /**
     * Set when the external subtitle changes after ready; the next non-first READY consumes it and
     * calls emitTracksRefresh. prepareMedia also keeps text tracks enabled while it is set.
     */
    private var pendingTracksRefresh = false
    /**
     * Set by seek discontinuities and cleared at READY; it only labels buffering events as "seek"
     * or "network".
     */
    private var seeking = false
    private var title: String = ""
    /**
     * Keys read by buildMediaMetadata; null makes notifyPlayerReady skip replacing the media item.
     */
    private var mediaMetadata: Map<String, String>? = null
    /**
     * Start position in seconds, with values at or below zero meaning none; setStartPosition and
     * setStartPercent clear each other, so at most one start hint is positive.
     */
    private var seekSeconds: Double = -1.0
    /**
     * Start position as a percentage of duration, applied only in notifyPlayerReady once the
     * duration is known.
     */
    private var seekPercent: Double = -1.0
    /**
     * Guards against posting more than one pending prepareMedia; cleared inside the posted block
     * before it runs.
     */
    private var reprepareScheduled = false
    /**
     * All deferred work, including the ticker, retries, the watchdog and re-prepares, is posted
     * here, and release clears it in one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Timestamps for the [SEEK-PERF] diagnostics
    private var prepareStartMs = 0L
    /**
     * Recorded at the first BUFFERING after prepare.
     */
    private var readyTimeMs = 0L

    // Hosts that hit an SSL error; these are loaded through the OkHttp fallback factory.
    private val sslFallbackHosts = LinkedHashSet<String>()

    // Display mode id to restore after auto frame rate switching
    private var savedDisplayModeId = 0
    /**
     * Ensures savedDisplayModeId is captured only before the first switch, so after several
     * switches restoreDisplayMode returns to the mode that was in effect before any of them.
     */
    private var displayModeSaved = false
    /**
     * When false, switchDisplayRefreshRate returns at once even though sourceFrameRate is still
     * tracked.
     */
    private var autoFrameRate = false
    /**
     * Last known source frame rate, 0 when unknown; reset per load and set by the prescan or by
     * onTracksChanged, whichever reports a different value.
     */
    private var sourceFrameRate = 0f

    /**
     * Read only when createPlayer builds the renderers factory, so a change takes effect with the
     * next player built.
     */
    private var decoderPriority: String = "prefer-device"
    /**
     * Read when the HTTP factories and the OkHttp client are built; factories that already exist
     * keep the value they were built with.
     */
    private var networkTimeoutMs: Int = 30000
    private var preferredAudioLanguages: List<String> = emptyList()
    private var preferredSubtitleLanguages: List<String> = emptyList()
    private var autoSwitchToMpvForAss = false
    /**
     * Limits the SSA/ASS swap request to once per load; loadFile resets it.
     */
    private var assRequested = false
    /**
     * Shared by the watchdog and the unsupported-video check so only one backend swap is requested
     * per load.
     */
    private var mpvSwapRequested = false
    /**
     * Range 0.0 to 2.0 after setVolume; the part above 1.0 becomes LoudnessEnhancer gain in
     * applyVolume.
     */
    private var userVolume: Double = 1.0
    /**
     * Bound to one audio session id; the hard retry releases it so applyVolume can bind a new one
     * to the rebuilt player.
     */
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var audioDescriptionEnabled: Boolean = false
    /**
     * Remembered so reapplyResizeMode can reapply the mode after video size changes and the first
     * frame.
     */
    private var resizeMode: String = "fit"
    /**
     * A forced display aspect ratio; 0 means use the ratio computed from the decoded video size.
     */
    private var aspectRatio: Float = 0f
    private var subtitleFontScale: Double = 1.0
    /**
     * True while picture-in-picture is active; it multiplies the fixed subtitle size by
     * subtitleScaleFactor.
     */
    private var subtitleScaleEnabled: Boolean = false
    private val subtitleScaleFactor = 0.5f

    /**
     * Empty means no explicit choice since the last prepareMedia; setAudioTrack skips a request
     * equal to this value.
     */
    private var selectedAudioTrackId: String = ""
    /**
     * Empty means subtitles were never set or were turned off; setSubtitleTrack uses this both to
     * skip repeats and to treat its first call specially.
     */
    private var selectedSubtitleTrackId: String = ""

    // Selected audio language and its per-language index, restored after a re-prepare
    private var restoreAudioLanguage: String = ""
    /**
     * Position among tracks of restoreAudioLanguage only, since track ids and group order may
     * differ after a re-prepare.
     */
    private var restoreAudioIndex: Int = 0
    /**
     * -1 until notifyPlayerReady records the counts; onTracksChanged compares against these to
     * decide when to re-emit the track lists.
     */
    private var audioTrackCount: Int = -1
    private var subtitleTrackCount: Int = -1

    /**
     * Counts retries of retryable errors for the current load: 1 means a soft retry was made, 2 a
     * hard rebuild, and a further error is reported.
     */
    private var retryCount: Int = 0
    /**
     * Player position captured when a retry is scheduled; retryPlayback seeks or restarts from it.
     */
    private var resumePositionMs: Long = 0L
    /**
     * Cleared at STATE_READY and by loadFile, which turns an already-posted retryPlayback into a
     * no-op.
     */
    private var retryPending: Boolean = false

    /** Switch display refresh rate to match the video's frame rate. */
    private fun switchDisplayRefreshRate(frameRate: Float) {
        // A zero or negative rate means unknown, so there is nothing to match.
        if (!autoFrameRate || frameRate <= 0f) return
        // Display modes can only be set through an Activity window; without one the call is
        // silently dropped.
        val activity = findActivity() ?: return
        // Window attributes must be changed on the UI thread, and this can be reached from the
        // prescan result or listener callbacks.
        activity.runOnUiThread { applyDisplayRefreshRate(activity, frameRate) }
    }

    private fun applyDisplayRefreshRate(activity: Activity, frameRate: Float) {
        try {
            val window = activity.window ?: return
            val display = window.decorView.display ?: return
            val supportedModes = display.supportedModes
            val currentMode = display.mode
            // A display with a single mode cannot switch.
            if (supportedModes.size <= 1) return
            // Only modes with the current physical resolution are candidates, so matching the
            // frame rate never changes the screen resolution.
            val sameResolution = ArrayList<Display.Mode>()
            for (mode in supportedModes) {
                if (mode.physicalWidth == currentMode.physicalWidth && mode.physicalHeight == currentMode.physicalHeight) {
                    sameResolution.add(mode)
                }
            }
            // If the current resolution offers just one refresh rate, there is nothing to choose
            // from.
            if (sameResolution.size <= 1) return
            // Both sides are normalized so that, for example, a reported 59.94 and 23.976 compare
            // as the exact standard rates, not as slightly different floats.
            val target = normalizeFrameRate(frameRate)
            var best: Display.Mode? = null
            var highest = currentMode
            // One pass tracks both the fastest mode overall and the fastest mode that is a whole
            // multiple of the target.
            for (mode in sameResolution) {
                if (normalizeFrameRate(mode.refreshRate) > normalizeFrameRate(highest.refreshRate)) {
                    highest = mode
                }
                // Highest refresh rate that is a whole multiple of the source frame rate
                if (normalizeFrameRate(mode.refreshRate) >= target &&
                    normalizeFrameRate(mode.refreshRate) % target <= 0.0001f &&
                    (best == null || normalizeFrameRate(mode.refreshRate) > normalizeFrameRate(best.refreshRate))
                ) {
                    best = mode
                }
            }
            // Example: for a 25 fps source with 50 Hz and 60 Hz modes, 50 % 25 is 0, so 50 Hz is
            // chosen. With only 60 Hz and 59.94 Hz, no mode is a multiple, so the fastest mode, 60
            // Hz, is used.
            val chosen = best ?: highest
            // Already on the chosen mode: nothing is written and no mode is saved for restoring.
            if (chosen.modeId == currentMode.modeId) return
            if (!displayModeSaved) {
                // Saved once per switch sequence; restoreDisplayModeOnUi writes it back and clears
                // displayModeSaved.
                savedDisplayModeId = window.attributes.preferredDisplayModeId
                displayModeSaved = true
            }
            val attributes = window.attributes
            attributes.preferredDisplayModeId = chosen.modeId
            // Writing the attributes back to the window is what makes the new preferred mode take
            // effect.
            window.attributes = attributes
            Log.i("WakoPlayerChain", "[frr] switch refreshRate=${currentMode.refreshRate}\u2192${chosen.refreshRate} fps=$frameRate")
        } catch (e: Throwable) {
            // Any failure only logs; playback continues on the current display mode.
            Log.w("WakoPlayerChain", "[frr] failed: ${e.message}")
        }
    }

    // Manual aspect ratio override on the content frame.
    private fun applyAspectRatioOverride() {
        // 0 means no forced ratio, so the frame keeps whatever ratio applyVideoAspectRatio set.
        if (aspectRatio <= 0f) return
        // The content frame is the AspectRatioFrameLayout inside PlayerView; a null view or
        // missing frame leaves the call without effect.
        playerView?.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
            ?.setAspectRatio(aspectRatio)
    }

    // Apply preferred audio/subtitle languages to the player's track selection.
    private fun applyTrackLanguages() {
        // Without a player the preferences stay in the fields; createPlayer calls this again once
        // the player exists.
        val currentPlayer = player ?: return
        val builder = currentPlayer.trackSelectionParameters.buildUpon()
        // An empty list leaves the language preference already in the track selection parameters
        // in place.
        if (preferredAudioLanguages.isNotEmpty()) {
            builder.setPreferredAudioLanguages(*preferredAudioLanguages.toTypedArray())
        }
        if (preferredSubtitleLanguages.isNotEmpty()) {
            builder.setPreferredTextLanguages(*preferredSubtitleLanguages.toTypedArray())
        }
        // Assigning the rebuilt parameters makes ExoPlayer re-run track selection with the new
        // preferences.
        currentPlayer.trackSelectionParameters = builder.build()
    }

    // Subtitle text size: fractional on TV, fixed dp size scaled by screen width elsewhere.
    private fun applySubtitleTextSize(view: SubtitleView, scale: Double) {
        val configuration = context.resources.configuration
        // TV is detected from the configuration's UI mode type here, unlike isTvDevice, which also
        // checks the leanback feature.
        if ((configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            // A fractional size is relative to the subtitle view's height: scale 1.0 gives
            // 0.05863, scale 1.5 gives about 0.088.
            view.setFractionalTextSize(scale.toFloat() * 0.05863f)
            return
        }
        // Base size is 5.8% of the smallest screen width in dp, clamped to 18–28 dp, then scaled.
        // A 360 dp width gives 20.88 dp; 600 dp gives 34.8, clamped to 28. In picture-in-picture,
        // 20.88 is halved to 10.44.
        val size = minOf(maxOf(18f, configuration.smallestScreenWidthDp * 0.058f), 28f) * scale.toFloat()
        view.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, if (subtitleScaleEnabled) size * subtitleScaleFactor else size)
    }

    // Apply zoom via scaleX/scaleY on the content frame.
    private fun applyVideoScale(scale: Float) {
        // Scaling the content frame zooms the picture without changing its layout size, so the
        // overflow is cropped by the surrounding view.
        val frame = playerView?.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
        if (frame != null) {
            Log.d("ExoPlayerBackend", "applyVideoScale: scale=$scale on contentFrame (${frame.width}x${frame.height})")
            frame.scaleX = scale
            frame.scaleY = scale
            return
        }
        Log.w("ExoPlayerBackend", "applyVideoScale: contentFrame not found")
    }

    // Volume up to 1.0 goes to the player; above that a LoudnessEnhancer adds gain.
    private fun applyVolume() {
        // ExoPlayer volume only covers 0 to 1, so values above 1.0 play at full player volume
        // here.
        player?.volume = userVolume.toFloat().coerceIn(0f, 1f)
        // Session id 0 means no audio session has been assigned yet, so the enhancer cannot be
        // bound.
        val sessionId = player?.audioSessionId ?: return
        if (sessionId == 0) return
        try {
            // One enhancer per audio session; it is created on the first call and reused
            // afterwards.
            if (loudnessEnhancer == null) {
                loudnessEnhancer = LoudnessEnhancer(sessionId)
            }
            // Gain is in millibels, at 600 per unit above 1.0: volume 1.5 gives 300 mB and 2.0
            // gives 600 mB. setVolume caps volume at 2.0, so the 2000 cap is not reached from
            // there.
            val gainMb = if (userVolume <= 1.0) 0 else ((userVolume - 1.0) * 600.0).toInt().coerceAtMost(2000)
            loudnessEnhancer?.setTargetGain(gainMb)
            // Disabled at zero gain so the effect does no processing at normal volumes.
            loudnessEnhancer?.enabled = gainMb > 0
        } catch (e: Exception) {
            Log.w("ExoPlayerBackend", "LoudnessEnhancer failed: ${e.message}")
        }
    }

    /**
     * Maps the metadata map onto MediaMetadata for the media session. Episodes put the show in
     * artist and SxxEyy in album. Movies put the year in artist. Catalog ids are passed as extras.
     * Empty strings count as absent.
     */
    private fun buildMediaMetadata(): MediaMetadata {
        val m = mediaMetadata
        val builder = MediaMetadata.Builder()
        val showTitle = m?.get("showTitle")?.takeIf { it.isNotEmpty() }
        val episodeTitle = m?.get("episodeTitle")?.takeIf { it.isNotEmpty() }
        // An episode without a show title takes neither branch below, so it gets only the title
        // and the season/episode fields.
        val isEpisode = m?.get("mediaType") == "episode"
        val season = m?.get("season")?.toIntOrNull()
        val episode = m?.get("episode")?.toIntOrNull()
        // Example: episodeTitle "Pilot" wins over showTitle; with both missing the plain title set
        // via setTitle is used.
        val displayTitle = episodeTitle ?: showTitle ?: title
        // Title: episode title, else show title, else raw title
        builder.setTitle(displayTitle)
        if (isEpisode && showTitle != null) {
            // Episodes: show in ARTIST, episode info in ALBUM
            builder.setArtist(showTitle)
            builder.setAlbumArtist(showTitle)
            // Season 2, episode 5 formats as "S02E05"; if either number is missing or not numeric,
            // the album title falls back to the show title.
            val albumInfo = if (season != null && episode != null)
                String.format("S%02dE%02d", season, episode)
            else showTitle
            builder.setAlbumTitle(albumInfo)
        } else if (!isEpisode) {
            // Movie: release year in ARTIST
            val year = m?.get("year")?.takeIf { it.isNotEmpty() } ?: "player.example"
            builder.setArtist(year)
            builder.setAlbumArtist("player.example")
            builder.setAlbumTitle("player.example")
        }
        // Applied for movies too whenever both numbers parse, so the subtitle and disc/track
        // numbers follow the data, not the media type.
        if (season != null && episode != null) {
            val sxeStr = String.format("S%02dE%02d", season, episode)
            builder.setSubtitle(sxeStr)
            builder.setTrackNumber(episode)
            builder.setDiscNumber(season)
        }
        // A non-numeric year is still shown as the movie's artist text above but sets no recording
        // year.
        m?.get("year")?.let { y -> y.toIntOrNull()?.let { builder.setRecordingYear(it) } }
        val artwork = m?.get("artworkUri")?.takeIf { it.isNotEmpty() }
        if (artwork != null) builder.setArtworkUri(Uri.parse(artwork))
        builder.setMediaType(if (isEpisode) MediaMetadata.MEDIA_TYPE_TV_SHOW else MediaMetadata.MEDIA_TYPE_MOVIE)
        // Extras are set only when at least one id is present, so empty ids never produce an empty
        // bundle.
        val extras = Bundle()
        m?.get("imdbId")?.takeIf { it.isNotEmpty() }?.let { extras.putString("imdb_id", it) }
        m?.get("tmdbId")?.takeIf { it.isNotEmpty() }?.let { extras.putString("tmdb_id", it) }
        m?.get("traktId")?.takeIf { it.isNotEmpty() }?.let { extras.putString("trakt_id", it) }
        if (!extras.isEmpty) builder.setExtras(extras)
        // Diagnostic: log the title/artwork published to the media session.
        run {
            val effectiveTitle = episodeTitle ?: showTitle ?: title
            // Only the first 70 characters of the artwork URI go to the log.
            val artworkShort = m?.get("artworkUri")?.take(70) ?: "NONE"
            Log.i(
                "WakoMediaSession",
                "ExoPlayer apply \u2192 title='$effectiveTitle' isEpisode=$isEpisode " +
                    "artwork=$artworkShort showTitle=${showTitle ?: "EMPTY(\u2192raw fallback)"}"
            )
        }
        return builder.build()
    }

    // OkHttp client used as a fallback for hosts whose SSL connection failed on the default HTTP
    // stack; it keeps the platform's certificate and hostname checks.
    private fun createHttpClient(): OkHttpClient {
        // Initialising the factory with a null KeyStore loads the platform's default trusted
        // certificates.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // Picks the first X509TrustManager; Kotlin's first throws if the platform offers none, and
        // that exception leaves this method.
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        val trustedSslSocketFactory = sslContext.socketFactory
        // Connect and read timeouts take networkTimeoutMs at build time. Because the factory
        // holding this client is cached, a later setNetworkTimeout does not change them. The write
        // timeout stays 30 s.
        return OkHttpClient.Builder()
            .connectTimeout(networkTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(networkTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .sslSocketFactory(trustedSslSocketFactory, trustManager)
            .hostnameVerifier(OkHostnameVerifier)
            .addNetworkInterceptor(NetworkInterceptor())
            .addInterceptor(TransparentGzipInterceptor)
            .build()
    }

    // Restores the pre-reprepare audio selection and the external subtitle, then re-emits the track lists.
    private fun emitTracksRefresh() {
        // The restore is one-shot: the fields are cleared before searching, so a language that is
        // no longer present is simply dropped.
        if (restoreAudioLanguage.isNotEmpty()) {
            val lang = restoreAudioLanguage
            val idx = restoreAudioIndex
            restoreAudioLanguage = ""
            restoreAudioIndex = 0
            val tracks = player?.currentTracks
            if (tracks != null) {
                // langIndex counts only tracks in the saved language. globalIndex counts every
                // audio track, to rebuild the same "audio_N" fallback id that buildAudioTrackList
                // produces.
                var langIndex = 0
                var globalIndex = 0
                groups@ for (group in tracks.groups) {
                    if (group.type == C.TRACK_TYPE_AUDIO) {
                        for (i in 0 until group.length) {
                            val format = group.getTrackFormat(i)
                            if ((format.language ?: "und") == lang) {
                                if (langIndex == idx) {
                                    // Example: tracks [en, fr, en] with "en" #1 saved: the third
                                    // track matches, globalIndex is 2, and a track without a
                                    // format id is recorded as "audio_2".
                                    val id = format.id ?: "audio_$globalIndex"
                                    Log.d("ExoPlayerBackend", "emitTracksRefresh: restoring audio '$lang' #$idx \u2192 '$id'")
                                    selectedAudioTrackId = id
                                    val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                                    player?.let {
                                        it.trackSelectionParameters = it.trackSelectionParameters
                                            .buildUpon()
                                            .setOverrideForType(override)
                                            .build()
                                    }
                                    break@groups
                                }
                                langIndex++
                            }
                            globalIndex++
                        }
                    }
                }
            }
        }
        // Select the external subtitle track again
        if (externalSubtitleMap != null) {
            val tracks = player?.currentTracks
            if (tracks != null) {
                var subIndex = 0
                for (group in tracks.groups) {
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        for (i in 0 until group.length) {
                            val format = group.getTrackFormat(i)
                            // Matched by label, with the same default label prepareMedia gives the
                            // external track. The loop does not stop at a match, so if several
                            // tracks carry the label, the last one's override is left in place.
                            if (format.label == (externalSubtitleMap?.get("label") ?: "External subtitle")) {
                                Log.d("ExoPlayerBackend", "emitTracksRefresh: selecting external subtitle (id=${format.id}, lang=${format.language}, idx=$subIndex)")
                                val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                                // If the player is gone, this break leaves only the inner loop;
                                // later groups also stop when they reach this line.
                                val currentPlayer = player ?: break
                                currentPlayer.trackSelectionParameters = currentPlayer.trackSelectionParameters
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(override)
                                    .build()
                            }
                            // subIndex is used only in the log message.
                            subIndex++
                        }
                    }
                }
            }
        }
        // The track lists are rebuilt after the overrides above are applied, so listeners receive
        // them together with the current selection ids.
        val payload = mutableMapOf<String, Any>(
            "audioTracks" to buildAudioTrackList(),
            "subtitleTracks" to buildSubtitleTrackList()
        )
        // The id entry is always a non-null String built with a fallback, so the cast holds for
        // both lookups.
        findSelectedAudioTrack()?.let { payload["selectedAudioTrackId"] = it["id"] as String }
        findSelectedSubtitleTrack()?.let { payload["selectedSubtitleTrackId"] = it["id"] as String }
        eventListener?.onTracksRefresh(payload)
    }

    /**
     * Built on first use and cached, so all fallback hosts share one OkHttp client and its
     * connection pool.
     */
    private fun getOkHttpFactory(): OkHttpDataSource.Factory {
        if (okHttpFactory != null) return okHttpFactory!!
        val client = createHttpClient()
        // Same user agent as the default HTTP factory, so switching stacks does not change how
        // requests identify themselves.
        val builder = OkHttpDataSource.Factory(client).setUserAgent(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        )
        okHttpFactory = builder
        return builder
    }

    /** Decoder extension mode from the decoder priority setting. */
    private fun getDecoderExtensionMode(): Int = when (decoderPriority) {
        "device" -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        "prefer-app" -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    }

    // Extracts an HTTP status description from the error's cause chain.
    private fun describeError(error: Throwable): String? {
        // Walks at most 10 levels of the cause chain looking for an HTTP status, and returns null
        // when none is found.
        var cause: Throwable? = error
        for (depth in 0 until 10) {
            cause ?: break
            val className = cause.javaClass.name
            // Matched by class-name substring, so subclasses and same-named classes from any
            // package count.
            if (className.contains("InvalidResponseCodeException")) {
                try {
                    // responseCode is read by reflection as a public field; if that fails, the
                    // message is used instead.
                    val code = cause.javaClass.getField("responseCode").getInt(cause)
                    // The message text before ", response code" is kept, up to 80 characters, and
                    // appended in parentheses only when it differs from the whole message. That
                    // gives, for example, "HTTP 403 (…)".
                    val headers = cause.message?.substringBefore(", response code")?.take(80)
                    return "HTTP $code${if (headers != null && headers.isNotBlank() && headers != cause.message) " ($headers)" else ""}"
                } catch (_: Throwable) {
                    return "HTTP error: ${cause.message?.take(120)}"
                }
            }
            // Other HTTP data source exceptions are described only when their message mentions
            // "response"; otherwise the walk continues to the cause.
            if (className.contains("HttpDataSourceException")) {
                if (cause.message?.contains("response") == true) {
                    return "HTTP: ${cause.message?.take(120)}"
                }
            }
            cause = cause.cause
        }
        // Null makes handlePlayerError build its message without the HTTP part.
        return null
    }

    /**
     * Unwraps ContextWrapper layers, up to 10, until an Activity is found; an application context
     * yields null.
     */
    private fun findActivity(): Activity? {
        var ctx: Context = context
        for (depth in 0 until 10) {
            if (ctx is Activity) return ctx
            if (ctx is ContextWrapper) ctx = ctx.baseContext else break
        }
        return null
    }

    // Frame watchdog — runs 5000ms after playback starts; requests an MPV swap if no frame was rendered.
    private fun checkVideoFrameWatchdog() {
        // Runs 5000 ms after playback starts (posted from onIsPlayingChanged) and rechecks every
        // condition, because state may have changed since it was posted.
        val currentPlayer = player
        val hasVideoTrack = currentPlayer?.currentTracks?.groups?.any {
            it.type == C.TRACK_TYPE_VIDEO
        } == true
        // Skips if a frame already arrived, a swap was already requested, there is no player, or
        // playback is paused or buffering.
        if (firstFrameRendered || mpvSwapRequested || currentPlayer == null || !currentPlayer.isPlaying) return
        // Audio-only media never render a frame, so they must not trigger a swap.
        if (!hasVideoTrack) return
        // Set before notifying, so the unsupported-track path and later watchdog runs do not
        // request a second swap.
        mpvSwapRequested = true
        Log.w("WakoPlayerChain", "[watchdog] playing 5000ms with a video track but no first frame \u2192 requesting MPV swap")
        eventListener?.onRequestBackendSwap("no_video_frame")
    }

    /**
     * Flattens every audio group into one list in group order. The running index is what
     * setAudioTrack counts when matching "audio_N" ids, so both must keep the same order.
     */
    private fun buildAudioTrackList(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        val tracks = player?.currentTracks ?: return result
        // Log each track's language and label for diagnosis.
        var index = 0
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    // One log line per track, listing language and label as the player reports
                    // them.
                    Log.i("WakoTrackLang", "[exo audio $index] language='${format.language}' label='${format.label}'")
                    // Label falls back to the language, then to a 1-based name: the third track
                    // with neither becomes "Audio 3".
                    result.add(mapOf(
                        "id" to (format.id ?: "audio_$index"),
                        "language" to (format.language ?: "und"),
                        "label" to (format.label ?: format.language ?: "Audio ${index + 1}"),
                        "codecs" to (format.codecs ?: ""),
                        "bitrate" to format.bitrate,
                        "channelCount" to format.channelCount,
                        "index" to index,
                        "isDefault" to (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0),
                        "isAudioDescription" to (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0),
                        "isCommentary" to (format.roleFlags and C.ROLE_FLAG_COMMENTARY != 0),
                        "isDub" to (format.roleFlags and C.ROLE_FLAG_DUB != 0),
                        "isOriginal" to (format.roleFlags and C.ROLE_FLAG_MAIN != 0)
                    ))
                    index++
                }
            }
        }
        return result
    }

    /**
     * Returns the first selected audio track as an id/language/label map with the same id fallback
     * as buildAudioTrackList, or null when no audio track is selected.
     */
    private fun findSelectedAudioTrack(): Map<String, Any?>? {
        val tracks = player?.currentTracks ?: return null
        var index = 0
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    // group.isSelected is checked too, so a track marked selected inside an
                    // unselected group is ignored.
                    if (group.isSelected && group.isTrackSelected(i)) {
                        val format = group.getTrackFormat(i)
                        return mapOf(
                            "id" to (format.id ?: "audio_$index"),
                            "language" to (format.language ?: "und"),
                            "label" to (format.label ?: format.language ?: "Audio ${index + 1}")
                        )
                    }
                    // The index advances only for tracks passed over, which keeps "audio_N" equal
                    // to the track's position across all audio groups.
                    index++
                }
            }
        }
        return null
    }

    /**
     * Same walk as findSelectedAudioTrack for text tracks; null also covers subtitles being turned
     * off.
     */
    private fun findSelectedSubtitleTrack(): Map<String, Any?>? {
        val tracks = player?.currentTracks ?: return null
        var index = 0
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    if (group.isSelected && group.isTrackSelected(i)) {
                        val format = group.getTrackFormat(i)
                        return mapOf(
                            "id" to (format.id ?: "subtitle_$index"),
                            "language" to (format.language ?: "und"),
                            "label" to (format.label ?: format.language ?: "Subtitle ${index + 1}")
                        )
                    }
                    index++
                }
            }
        }
        return null
    }

    /**
     * Flattens every text group into one list; the index order must match what setSubtitleTrack
     * counts for "subtitle_N" ids.
     */
    private fun buildSubtitleTrackList(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        val tracks = player?.currentTracks ?: return result
        var index = 0
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    // The sample MIME type is preferred, so embedded tracks usually report their
                    // MIME type rather than a codec string.
                    val codec = format.sampleMimeType ?: format.codecs ?: ""
                    val label = format.label ?: format.language ?: "Subtitle ${index + 1}"
                    result.add(mapOf(
                        "id" to (format.id ?: "subtitle_$index"),
                        "language" to (format.language ?: "und"),
                        "label" to label,
                        "index" to index,
                        "codec" to codec,
                        "isDefault" to (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0),
                        "isForced" to (format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 || matchesForcedSubtitle(label)),
                        "isSDH" to (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0)
                    ))
                    index++
                }
            }
        }
        return result
    }

    // MIME type of an external subtitle, guessed from its path.
    private fun subtitleMime(subtitleUrl: String): String {
        val lower = Uri.parse(subtitleUrl).path?.lowercase(Locale.ROOT) ?: subtitleUrl.lowercase(Locale.ROOT)
        // Anything unrecognized, including ".srt" and extensionless URLs, is treated as SubRip.
        return when {
            lower.contains(".vtt") -> MimeTypes.TEXT_VTT
            lower.contains(".ass") || lower.contains(".ssa") -> MimeTypes.TEXT_SSA
            lower.contains(".ttml") || lower.contains(".dfxp") -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
    }

    /**
     * Matches "force" or "forced" as a whole word, ignoring case: "Forced" matches, "Enforcement"
     * does not. Null or blank labels never match.
     */
    private fun matchesForcedSubtitle(label: String?): Boolean =
        !label.isNullOrBlank() && forcedSubtitlePattern.containsMatchIn(label)

    /**
     * Handles each error in order: an SSL failure re-prepares through OkHttp, a codec failure is
     * reported for a backend swap, a retryable error is retried twice, and anything else is
     * reported.
     */
    private fun handlePlayerError(error: PlaybackException) {
        val baseMessage = error.message ?: "Unknown error"
        val httpDetail = describeError(error)
        // The message carries the error code name, the HTTP detail when found, and the retry count
        // at the time of the error.
        val message = if (httpDetail != null) "[${error.errorCodeName}] $baseMessage \u2014 $httpDetail (retry=$retryCount)"
        else "[${error.errorCodeName}] $baseMessage (retry=$retryCount)"
        Log.e("ExoPlayerBackend", "Player error (retry=$retryCount): $baseMessage [code=${error.errorCode}] http=$httpDetail")
        Log.w("WakoPlayerChain", "[exo] error code=${error.errorCode} name=${error.errorCodeName} msg=$baseMessage http=$httpDetail")

        // SSL error → reprepare through the OkHttp fallback factory
        if (isSslError(error) && activeHttpFactory === defaultHttpFactory) {
            val host = Uri.parse(url).host
            if (host != null) {
                Log.i("ExoPlayerBackend", "SSL error on $host \u2192 switching to OkHttp fallback")
                // The host set lives as long as this backend, so a later load of the same host
                // goes straight to OkHttp.
                sslFallbackHosts.add(host)
                // No retry is counted; prepareMedia sees the host in sslFallbackHosts and
                // activates the OkHttp factory.
                scheduleReprepare()
                return
            }
        }

        // Codec / renderer errors are handed to MPV instead of retrying.
        if (isCodecError(error)) {
            Log.i("ExoPlayerBackend", "Codec/renderer error \u2192 immediate mpv fallback: $message")
            stopProgressTicker()
            eventListener?.onError(mapOf(
                "message" to message,
                "code" to error.errorCode,
                "isCodecError" to true
            ))
            return
        }

        // Example: the first retryable error sets retryCount to 1 and schedules a soft retry; the
        // second sets it to 2 and schedules a rebuild; the third is reported. A READY in between
        // resets the count.
        if (isRetryableError(error) && retryCount < 2) {
            // Captured now, since the hard retry discards the player that knows the position.
            resumePositionMs = player?.currentPosition ?: 0L
            retryCount++
            retryPending = true
            Log.i("ExoPlayerBackend", "Retrying playback (attempt $retryCount/2, pos=${resumePositionMs}ms)")
            // Delayed by 1500 ms; if READY or loadFile clears retryPending first, the retry does
            // nothing.
            mainHandler.postDelayed({ retryPlayback() }, 1500L)
            return
        }

        // isCodecError is always false at this point, because codec errors returned earlier.
        stopProgressTicker()
        eventListener?.onError(mapOf(
            "message" to message,
            "code" to error.errorCode,
            "isCodecError" to isCodecError(error)
        ))
    }

    private fun retryPlayback() {
        // A retry overtaken by recovery or by a new load is dropped here.
        if (!retryPending) return
        if (retryCount == 1) {
            // Soft retry: prepare again and seek back.
            player?.prepare()
            // Seeks back only if a position was captured, so an error at position 0 restarts from
            // the default position.
            resumePositionMs.takeIf { it > 0L }?.let { player?.seekTo(it) }
        } else {
            // Hard retry: rebuild the player.
            val savedUrl = url
            val savedExtSub = externalSubtitleMap
            val posMs = resumePositionMs
            // The old player and session are released before createPlayer makes new ones bound to
            // the same view.
            player?.release()
            mediaSession?.release()
            // The enhancer is bound to the released player's session; createPlayer binds a new one.
            loudnessEnhancer?.release()
            loudnessEnhancer = null
            // createPlayer also resets activeHttpFactory to the default; prepareMedia re-selects
            // OkHttp for hosts in sslFallbackHosts.
            createPlayer()
            url = savedUrl
            externalSubtitleMap = savedExtSub
            // With playbackReady false, prepareMedia starts at seekSeconds instead of the new
            // player's position 0, and the next READY runs notifyPlayerReady again.
            playbackReady = false
            firstFrameRendered = false
            // prepareMedia starts from seekSeconds; a start percent already applied is not applied again
            seekSeconds = posMs / 1000.0
            if (posMs > 0L) seekPercent = -1.0
            prepareMedia()
        }
    }

    /**
     * Returns a MIME type only for adaptive streams; null lets DefaultMediaSourceFactory infer the
     * type from the URI.
     */
    private fun inferMimeType(url: String): String? {
        val lower = url.lowercase(Locale.ROOT)
        val path = Uri.parse(url).path?.lowercase(Locale.ROOT) ?: lower
        return when {
            // The path is checked for the extension and the whole URL for query hints:
            // ".../index.m3u8?x=1" and "...?type=m3u8" both give HLS. The strings equal Media3's
            // HLS, DASH and SmoothStreaming MIME types.
            path.endsWith(".m3u8") || lower.contains("type=m3u8") -> "application/x-mpegURL"
            path.endsWith(".mpd") || lower.contains("type=dash") -> "application/dash+xml"
            path.endsWith(".ism") || path.endsWith(".ism/manifest") -> "application/vnd.ms-sstr+xml"
            // Checked last, so explicit DASH or SmoothStreaming hints in the same URL take
            // precedence over an "/hls/" path segment.
            lower.contains("/hls/") || lower.contains("playlist.m3u8") -> "application/x-mpegURL"
            else -> null
        }
    }

    private fun isCodecError(error: PlaybackException): Boolean {
        return when (error.errorCode) {
            // Decoder, audio-track and container/manifest parsing errors are all treated as codec
            // failures, so malformed media skips the retries.
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> true
            else -> {
                val message = error.message ?: ""
                val causeMessage = error.cause?.message ?: ""
                // Other codes are classified by searching the error and cause messages for the
                // patterns in CODEC_ERROR_RE.
                CODEC_ERROR_RE.containsMatchIn("$message $causeMessage")
            }
        }
    }

    private fun isRetryableError(error: PlaybackException): Boolean {
        return when (error.errorCode) {
            // Unspecified, I/O, connection, bad-status and file-not-found errors are retried; any
            // other code that is not a codec error is reported at once.
            PlaybackException.ERROR_CODE_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> true
            else -> false
        }
    }

    /**
     * Looks for SSL or certificate exception class names across up to 10 causes, ignoring case.
     * javax.net.ssl.SSLHandshakeException matches "SSL" and CertPathValidatorException matches
     * "CertPath".
     */
    private fun isSslError(error: Throwable): Boolean {
        var cause: Throwable? = error
        var depth = 0
        while (cause != null && depth < 10) {
            val name = cause.javaClass.name
            if (name.contains("SSL", true) || name.contains("CertPath", true) || name.contains("Certificate", true)) {
                return true
            }
            cause = cause.cause
            depth++
        }
        return false
    }

    /**
     * createPlayer uses this to turn off pausing when audio becomes noisy on TV devices.
     */
    private fun isTvDevice(): Boolean {
        // The leanback feature alone is enough; the UI mode check covers devices that run in
        // television mode without it.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Snaps rates near broadcast standards to their exact values so modulo comparisons work.
     * Example: 23.98 returns 23.976025, 59.95 returns 59.94006 and 25.02 returns 25.0. A rate
     * outside every band, such as 120, is returned unchanged.
     */
    private fun normalizeFrameRate(rate: Float): Float {
        val value = rate.toDouble()
        if (value > 23.95 && value < 23.99) return 23.976025f
        if (value > 23.99 && value < 24.1) return 24.0f
        if (value > 24.9 && value < 25.1) return 25.0f
        if (value > 29.95 && value < 29.985) return 29.97003f
        if (value > 29.985 && value < 30.1) return 30.0f
        if (value > 49.9 && value < 50.1) return 50.0f
        if (value > 59.9 && value < 59.97) return 59.94006f
        return if (value > 59.97 && value < 60.1) 60.0f else rate
    }

    /**
     * Runs once per prepare cycle, at the first STATE_READY. It refreshes metadata, applies a
     * percentage start, records the track counts, sends onReady and starts the ticker.
     */
    private fun notifyPlayerReady() {
        PerfTrace.log("launch", "ExoPlayerBackend.onPlayerReady")
        val duration = player?.duration ?: 0L
        // The item is replaced so metadata set after prepareMedia built it still reaches the media
        // session.
        if (mediaMetadata != null) {
            val mediaItem = player?.currentMediaItem
            if (mediaItem != null) {
                player?.let {
                    it.replaceMediaItem(it.currentMediaItemIndex, mediaItem.buildUpon().setMediaMetadata(buildMediaMetadata()).build())
                }
            }
        }
        val startPercent = seekPercent
        // Example: duration 3,600,000 ms with 25% gives a seek to 900,000 ms. An unknown duration
        // is negative, so no seek is made.
        if (startPercent > 0.0 && duration > 0L) {
            val startMs = (duration * startPercent / 100).toLong()
            PerfTrace.logWithExtras("launch", "ExoPlayerBackend.startPosSeek", mapOf("posMs" to startMs))
            player?.seekTo(startMs)
        }
        val audioTracks = buildAudioTrackList()
        val subtitleTracks = buildSubtitleTrackList()
        // These counts are the baseline that onTracksChanged compares against to decide when to
        // re-emit the lists.
        audioTrackCount = audioTracks.size
        subtitleTrackCount = subtitleTracks.size
        val payload = mutableMapOf<String, Any>(
            "duration" to duration / 1000.0,
            "audioTracks" to audioTracks,
            "subtitleTracks" to subtitleTracks,
            "backend" to "exoplayer"
        )
        findSelectedAudioTrack()?.let { payload["selectedAudioTrackId"] = it["id"] as String }
        findSelectedSubtitleTrack()?.let { payload["selectedSubtitleTrackId"] = it["id"] as String }
        eventListener?.onReady(payload)
        // Started only after onReady so listeners never get progress before the ready payload.
        startProgressTicker()
    }

    /**
     * Emits position, duration and buffered position in seconds once a second. It keeps running
     * until stopProgressTicker or release, including while paused.
     */
    private fun startProgressTicker() {
        // A file loaded after another replaces its ticker rather than adding a second one.
        stopProgressTicker()
        val ticker = object : Runnable {
            override fun run() {
                val currentPlayer = player
                if (currentPlayer != null) {
                    val state = currentPlayer.playbackState
                    // Idle and ended states are skipped, but the ticker keeps reposting so
                    // progress resumes after a re-prepare.
                    if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
                        eventListener?.onProgress(mapOf(
                            "currentTime" to currentPlayer.currentPosition / 1000.0,
                            "duration" to currentPlayer.duration / 1000.0,
                            "bufferedTime" to currentPlayer.bufferedPosition / 1000.0
                        ))
                    }
                }
                // Reposts even when the player is null; only removing the callback stops it.
                mainHandler.postDelayed(this, 1000L)
            }
        }
        progressTicker = ticker
        mainHandler.post(ticker)
    }

    private fun stopProgressTicker() {
        progressTicker?.let { mainHandler.removeCallbacks(it) }
        progressTicker = null
    }

    /**
     * Rebuilds the media item from the current fields and sets it on the player, keeping the
     * position and audio choice when playback was already ready. Called through scheduleReprepare
     * for loads and setting changes, and directly by the hard retry.
     */
    private fun prepareMedia() {
        PerfTrace.log("launch", "ExoPlayerBackend.prepareMedia")
        // playbackReady here means the same URL is being re-prepared, so the current audio choice
        // is captured for emitTracksRefresh to restore.
        if (playbackReady) {
            // Remember the selected audio language and its index within that language
            restoreAudioLanguage = ""
            restoreAudioIndex = 0
            val tracks = player?.currentTracks
            if (tracks != null) {
                val perLanguageCount = LinkedHashMap<String, Int>()
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_AUDIO) continue
                    for (i in 0 until group.length) {
                        val language = group.getTrackFormat(i).language ?: "und"
                        // Example: tracks [en, en, fr] with the second "en" selected save language
                        // "en" and index 1, which still identifies the track after ids change.
                        val count = perLanguageCount.getOrDefault(language, 0)
                        if (group.isSelected && group.isTrackSelected(i)) {
                            restoreAudioLanguage = language
                            restoreAudioIndex = count
                        }
                        perLanguageCount[language] = count + 1
                    }
                }
            }
        }
        // Cleared so that setAudioTrack and setSubtitleTrack requests after the new prepare are
        // not skipped as repeats.
        selectedAudioTrackId = ""
        selectedSubtitleTrackId = ""
        // Credentials in the URL are moved into a Basic Authorization header for the URL's host
        val uri = Uri.parse(url)
        val userInfo = uri.userInfo
        val playbackUrl: String
        if (userInfo != null) {
            playbackUrl = uri.buildUpon()
                .encodedAuthority("${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}")
                .build().toString()
            val credentials = Base64.encodeToString(userInfo.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            authHeaders = mapOf("Authorization" to "Basic $credentials")
        } else {
            playbackUrl = url
            authHeaders = emptyMap()
        }
        val host = uri.host
        // authHost is set even without credentials; the headers are then empty, so nothing extra
        // is sent.
        authHost = host
        // Switching the volatile field is enough, since the resolving factory reads it each time a
        // data source is created.
        activeHttpFactory = if (host != null && sslFallbackHosts.contains(host)) {
            getOkHttpFactory()
        } else {
            defaultHttpFactory
        }
        // The MIME type is inferred from the original URL, which has the same path and query as
        // the stripped one.
        val mimeType = inferMimeType(url)
        val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(playbackUrl))
        if (mimeType != null) mediaItemBuilder.setMimeType(mimeType)
        mediaItemBuilder.setMediaMetadata(buildMediaMetadata())
        val externalSub = externalSubtitleMap
        if (externalSub != null) {
            val subtitleUrl = externalSub["url"]
            // A map without a usable URL adds no subtitle configuration.
            if (!subtitleUrl.isNullOrEmpty()) {
                var subtitleMimeType = subtitleMime(subtitleUrl)
                // Local files starting with "WEBVTT" are VTT regardless of their extension.
                if (subtitleUrl.startsWith("file://")) {
                    try {
                        val path = Uri.parse(subtitleUrl).path ?: throw IllegalArgumentException("No path")
                        // Only the first line is read; any failure keeps the extension-based
                        // guess.
                        val firstLine = BufferedReader(InputStreamReader(FileInputStream(File(path)), Charsets.UTF_8), 8192)
                            .use { it.readLine()?.trim() }
                        if (firstLine != null && firstLine.startsWith("WEBVTT")) {
                            subtitleMimeType = "text/vtt"
                        }
                    } catch (_: Exception) {
                    }
                }
                val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(subtitleMimeType)
                    .setLanguage(externalSub["language"] ?: "und")
                    .setLabel(externalSub["label"] ?: "External subtitle")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
                Log.d("ExoPlayerBackend", "prepareMedia: external sub MIME=$subtitleMimeType, lang=${externalSub["language"]}, url=${subtitleUrl.take(80)}")
                mediaItemBuilder.setSubtitleConfigurations(listOf(subtitleConfig))
            }
        }
        val mediaItem = mediaItemBuilder.build()
        val refreshPending = pendingTracksRefresh
        // Text tracks stay disabled on a plain load so embedded subtitles do not show by
        // themselves. They are enabled when an external subtitle exists or a refresh is pending;
        // setSubtitleTrack enables them when a track is chosen.
        val enableTextTracks = refreshPending || externalSubtitleMap != null
        Log.d("ExoPlayerBackend", "prepareMedia: enableTextTracks=$enableTextTracks (pendingTracksRefresh=$refreshPending, hasExtSub=${externalSubtitleMap != null})")
        // Without a player the item is built but never set, and the cleared selection ids stay
        // cleared.
        val currentPlayer = player ?: return
        if (!enableTextTracks) {
            currentPlayer.trackSelectionParameters = currentPlayer.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        } else {
            currentPlayer.trackSelectionParameters = currentPlayer.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build()
        }
        // Example: a fresh load with seekSeconds 90.5 starts at 90,500 ms. A re-prepare keeps the
        // current position. Otherwise TIME_UNSET lets the player use its default start.
        val startPositionMs = if (!playbackReady && seekSeconds > 0.0) {
            (seekSeconds * 1000).toLong()
        } else if (playbackReady) {
            player?.currentPosition ?: C.TIME_UNSET
        } else {
            C.TIME_UNSET
        }
        prepareStartMs = System.currentTimeMillis()
        readyTimeMs = 0L
        Log.i("ExoPlayerBackend", "[SEEK-PERF] prepareMedia start \u2014 startPosMs=$startPositionMs url=${playbackUrl.take(80)}")
        val upstreamFactory = dataSourceFactory
        // The merged path needs the data source factory from createPlayer, so it is used only
        // after a player has been built.
        if (audioUrl.isNotEmpty() && upstreamFactory != null) {
            // Separate audio URL: merge video and audio sources over a chunked data source
            val chunkedFactory = ChunkedDataSourceFactory(upstreamFactory)
            // Both halves are progressive sources, so the MIME type set on the item does not
            // select an HLS or DASH source on this path.
            val videoSource = ProgressiveMediaSource.Factory(chunkedFactory).createMediaSource(mediaItem)
            val audioItem = MediaItem.Builder().setUri(Uri.parse(audioUrl)).build()
            val audioSource = ProgressiveMediaSource.Factory(chunkedFactory).createMediaSource(audioItem)
            // The true argument asks MergingMediaSource to align the period time offsets of the
            // two sources.
            val mergedSource = MergingMediaSource(true, videoSource, audioSource)
            if (startPositionMs != C.TIME_UNSET) {
                player?.setMediaSource(mergedSource, startPositionMs)
            } else {
                player?.setMediaSource(mergedSource)
            }
            Log.d("ExoPlayerBackend", "prepareMedia: using MergingMediaSource with chunked DS (audioUri=${audioUrl.take(60)})")
        } else if (startPositionMs != C.TIME_UNSET) {
            player?.setMediaItem(mediaItem, startPositionMs)
        } else {
            player?.setMediaItem(mediaItem)
        }
        // playWhenReady was set to true in createPlayer, so playback starts as soon as the player
        // reaches READY.
        player?.prepare()
        Log.i("ExoPlayerBackend", "[SEEK-PERF] player.prepare() called (+${System.currentTimeMillis() - prepareStartMs}ms)")
    }

    // Reads the source frame rate on a background thread before playback reports it.
    private fun prescanFrameRate(videoUrl: String) {
        // One daemon thread per loadFile, so a scan still running cannot keep the process alive.
        val thread = Thread({ runFrameRatePrescan(videoUrl) }, "wako-frr-prescan")
        thread.isDaemon = true
        thread.start()
    }

    private fun runFrameRatePrescan(videoUrl: String) {
        try {
            val extractor = MediaExtractor()
            try {
                // The extractor opens the URL directly, outside the player's data sources; an
                // unreadable URL ends the scan silently.
                extractor.setDataSource(videoUrl)
            } catch (_: Throwable) {
                extractor.release()
                return
            }
            var frameRate = 0f
            for (i in 0 until extractor.trackCount) {
                val trackFormat = extractor.getTrackFormat(i)
                val mime = trackFormat.getString("mime")
                if (mime == null || !mime.startsWith("video/")) continue
                // The "frame-rate" key may hold an int or a float, so both reads are tried, with 0
                // if neither works.
                if (trackFormat.containsKey("frame-rate")) {
                    frameRate = try {
                        trackFormat.getInteger("frame-rate").toFloat()
                    } catch (_: Throwable) {
                        try {
                            trackFormat.getFloat("frame-rate")
                        } catch (_: Throwable) {
                            0f
                        }
                    }
                }
                if (frameRate <= 0f) {
                    // Estimate from the average spacing of up to 30 sample timestamps
                    extractor.selectTrack(i)
                    var previous = extractor.sampleTime
                    if (previous >= 0L) {
                        extractor.advance()
                        var samples = 0
                        var totalDelta = 0L
                        // At most 30 increasing timestamp gaps are summed; non-increasing
                        // timestamps, such as reordered frames, are skipped without counting.
                        while (extractor.sampleTime >= 0L && samples < 30) {
                            val current = extractor.sampleTime
                            if (current > previous) {
                                totalDelta += current - previous
                                samples++
                                previous = current
                            }
                            if (!extractor.advance()) break
                        }
                        // Example: 30 gaps totaling 1,251,250 µs average 41,708.3 µs, which gives
                        // 1e6 / 41,708.3 ≈ 23.976 fps. Five or fewer gaps give no estimate.
                        if (samples > 5 && totalDelta > 0L) {
                            frameRate = (1E06 / (totalDelta.toDouble() / samples)).toFloat()
                        }
                    }
                }
                // The first video track that yields a rate ends the scan.
                if (frameRate > 0f) break
            }
            extractor.release()
            if (frameRate > 0f) {
                // Posted to the main thread, where all the frame-rate and display state is
                // handled.
                mainHandler.post { applyPrescannedFrameRate(videoUrl, frameRate) }
            }
        } catch (_: Throwable) {
        }
    }

    private fun applyPrescannedFrameRate(videoUrl: String, frameRate: Float) {
        // A result for a URL that is no longer loaded is dropped.
        if (url != videoUrl) return
        // A rate already reported by onTracksChanged needs no second display switch.
        if (frameRate == sourceFrameRate) return
        sourceFrameRate = frameRate
        Log.i("WakoPlayerChain", "[frr] prescan source frameRate=$frameRate auto=$autoFrameRate")
        if (autoFrameRate) switchDisplayRefreshRate(frameRate)
    }

    private fun reapplyResizeMode() {
        // Reapplies the stored mode, which also resets the scale and recomputes the aspect ratio
        // for the new video size.
        setResizeMode(resizeMode)
    }

    // Aspect ratio from the decoded video size and pixel aspect ratio.
    private fun applyVideoAspectRatio() {
        val videoSize = player?.videoSize ?: return
        // A zero or negative width or height means the size is not known yet.
        if (videoSize.height <= 0 || videoSize.width <= 0) return
        val pixelRatio = videoSize.pixelWidthHeightRatio
        // Example: 720x576 with pixel ratio 1.4222 gives 720 × 1.4222 / 576 ≈ 1.778. A ratio that
        // is zero, negative or NaN counts as 1, because !(x > 0f) is also true for NaN.
        val ratio = videoSize.width * (if (!(pixelRatio > 0f)) 1.0f else pixelRatio) / videoSize.height
        playerView?.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
            ?.setAspectRatio(ratio)
    }

    private fun restoreDisplayMode() {
        // Without a saved mode there is nothing to restore, so the window keeps its current
        // preference.
        if (!displayModeSaved) return
        val activity = findActivity() ?: return
        // Runs through the Activity rather than mainHandler, so release's
        // removeCallbacksAndMessages does not cancel it.
        activity.runOnUiThread { restoreDisplayModeOnUi(activity) }
    }

    private fun restoreDisplayModeOnUi(activity: Activity) {
        try {
            val window = activity.window ?: return
            val attributes = window.attributes
            attributes.preferredDisplayModeId = savedDisplayModeId
            window.attributes = attributes
            // Clearing the flag lets the next switch save the mode in effect at that time.
            displayModeSaved = false
            Log.i("WakoPlayerChain", "[frr] restored preferredDisplayModeId")
        } catch (_: Throwable) {
        }
    }

    private fun scheduleReprepare() {
        // Coalesces triggers: loadFile and setExternalSubtitle called in the same main-loop turn
        // produce a single prepareMedia.
        if (reprepareScheduled) return
        reprepareScheduled = true
        mainHandler.post {
            reprepareScheduled = false
            // An empty url means nothing has been loaded yet, so there is nothing to prepare.
            if (url.isNotEmpty()) prepareMedia()
        }
    }

    /**
     * Builds a new ExoPlayer with the current decoder, timeout, language and audio-description
     * settings, wires its data sources and media session, attaches it to the view, and registers
     * the listener that drives all events. Earlier players are not released here.
     */
    private fun createPlayer() {
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(getDecoderExtensionMode())

        // Buffering is limited by time only, not by bytes: a fixed 50 s buffer, playback starting
        // after 1 s, and resuming after a rebuffer once 2 s are buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
            .build()

        val httpBuilder = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setConnectTimeoutMs(networkTimeoutMs)
            .setReadTimeoutMs(networkTimeoutMs)
            .setAllowCrossProtocolRedirects(true)
        defaultHttpFactory = httpBuilder
        // A new player starts on the default stack; prepareMedia switches to OkHttp per host
        // afterwards.
        activeHttpFactory = httpBuilder
        // Resolves the active HTTP factory per data source, so the SSL fallback applies without rebuilding;
        // the video URL's credentials are added only to requests for its host.
        val httpFactory = ResolvingDataSource.Factory(DataSource.Factory { activeHttpFactory!!.createDataSource() }) { spec ->
            if (spec.uri.host == authHost) spec.withAdditionalHeaders(authHeaders) else spec
        }
        // DefaultDataSource serves file, content and asset URIs itself and passes HTTP(S) to
        // httpFactory.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        this.dataSourceFactory = dataSourceFactory
        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
            .setTsExtractorTimestampSearchBytes(282000)
        val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory).setDataSourceFactory(dataSourceFactory)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val defaultBandwidthMeter = DefaultBandwidthMeter.Builder(context)
            .build()
        val adaptiveTrackSelection = AdaptiveTrackSelection.Factory()

        val trackSelector = DefaultTrackSelector(context, adaptiveTrackSelection)
        val parameters = trackSelector.parameters.buildUpon()
            .setExceedRendererCapabilitiesIfNecessary(true)
        // Audio-description preference is baked in here at build time; setAudioDescriptionEnabled
        // updates a running player.
        if (audioDescriptionEnabled) {
            parameters.setPreferredAudioRoleFlags(C.ROLE_FLAG_DESCRIBES_VIDEO)
        }
        trackSelector.setParameters(parameters.build())

        val newPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(defaultBandwidthMeter)
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()
        // The true argument makes the player manage audio focus itself.
        newPlayer.setAudioAttributes(audioAttributes, true)
        newPlayer.setHandleAudioBecomingNoisy(!isTvDevice())
        player = newPlayer
        // Applies languages set before the player existed.
        applyTrackLanguages()
        applyVolume()
        // A fresh id per build, because the hard retry creates a second session while the process
        // keeps running.
        mediaSession = MediaSession.Builder(context, player!!)
            .setId("wako-player-${System.nanoTime()}")
            .build()
        // A new player replaces any earlier one on the existing view.
        playerView?.player = player
        player?.playWhenReady = true
        player?.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(playbackState: Int) {
                // prepareStartMs is 0 until the first prepareMedia, so the timing logs cover only
                // states after a prepare.
                if (prepareStartMs > 0L) {
                    val playbackStateLabel = when (playbackState) {
                        Player.STATE_IDLE -> "IDLE"
                        Player.STATE_BUFFERING -> "BUFFERING"
                        Player.STATE_READY -> "READY"
                        Player.STATE_ENDED -> "ENDED"
                        else -> "UNKNOWN"
                    }
                    Log.i("ExoPlayerBackend", "[SEEK-PERF] state=$playbackStateLabel (+${System.currentTimeMillis() - prepareStartMs}ms since prepare)")
                    if (playbackState == Player.STATE_BUFFERING && readyTimeMs == 0L) readyTimeMs = System.currentTimeMillis()
                }
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        if (!playbackReady) {
                            PerfTrace.log("launch", "ExoPlayerBackend.STATE_BUFFERING-initial")
                        } else {
                            PerfTrace.logWithExtras(
                                "launch", "ExoPlayerBackend.STATE_BUFFERING-midplay",
                                mapOf("reason" to if (seeking) "seek" else "network")
                            )
                        }
                        // Buffering events are suppressed during the initial load, until READY or
                        // the first frame.
                        if (playbackReady || firstFrameRendered) {
                            eventListener?.onBufferingChange(mapOf(
                                "isBuffering" to true,
                                "reason" to if (seeking) "seek" else "network"
                            ))
                        }
                    }
                    Player.STATE_READY -> {
                        // Reaching READY counts as recovery: pending retries are cancelled and the
                        // retry budget is restored.
                        retryPending = false
                        retryCount = 0
                        if (!playbackReady) {
                            playbackReady = true
                            if (prepareStartMs > 0L) Log.i("ExoPlayerBackend", "[SEEK-PERF] READY (first play) total=+${System.currentTimeMillis() - prepareStartMs}ms")
                            PerfTrace.log("launch", "ExoPlayerBackend.STATE_READY-first")
                            notifyPlayerReady()
                            // If the first frame arrived before the first READY, listeners may
                            // have been told buffering started, so the end is reported here.
                            if (firstFrameRendered) {
                                eventListener?.onBufferingChange(mapOf("isBuffering" to false))
                            }
                        } else {
                            eventListener?.onBufferingChange(mapOf("isBuffering" to false))
                            // The seek label ends with the buffering that the seek caused.
                            seeking = false
                            // Consumed only on a READY after ready, which is where a re-prepare
                            // for a new external subtitle lands.
                            if (pendingTracksRefresh) {
                                pendingTracksRefresh = false
                                emitTracksRefresh()
                            }
                        }
                    }
                    Player.STATE_ENDED -> {
                        val duration = player?.duration ?: 0L
                        val position = player?.currentPosition ?: 0L
                        // onEnd is sent only if something actually played, so ENDED on empty or
                        // zero-length media is ignored.
                        if (duration > 0 && position > 0) {
                            stopProgressTicker()
                            eventListener?.onPlayPauseChanged(mapOf("paused" to true))
                            eventListener?.onEnd()
                        }
                    }
                }
            }

            // Re-armed on every play start and cancelled on pause, so the 5000 ms count covers
            // continuous playback.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Video-frame watchdog: check for a rendered frame 5000ms after play starts.
                if (firstFrameRendered || mpvSwapRequested) return
                mainHandler.removeCallbacks(videoFrameWatchdog)
                if (isPlaying) {
                    mainHandler.postDelayed(videoFrameWatchdog, 5000L)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Pick up the source's frame rate for display-mode switching.
                var srcFrameRate = 0f
                // Uses the first selected video track with a known rate; Format.NO_VALUE (-1)
                // counts as unknown.
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_VIDEO) continue
                    for (i in 0 until group.length) {
                        if (!group.isTrackSelected(i)) continue
                        val rate = group.getTrackFormat(i).frameRate
                        if (rate > 0f && rate != Format.NO_VALUE.toFloat()) { srcFrameRate = rate; break }
                    }
                    if (srcFrameRate > 0f) break
                }
                // Only a change triggers a switch, so the same rate found again by the prescan or
                // a later track change is not reapplied.
                if (srcFrameRate > 0f && srcFrameRate != sourceFrameRate) {
                    sourceFrameRate = srcFrameRate
                    Log.i("WakoPlayerChain", "[frr] detected source frameRate=$srcFrameRate auto=$autoFrameRate")
                    if (autoFrameRate) switchDisplayRefreshRate(srcFrameRate)
                }

                // A video track that ExoPlayer did not select means an undecodable codec: hand off to MPV.
                var videoTracks = 0
                var selectedVideo = 0
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_VIDEO) continue
                    val mime = if (group.length > 0) group.getTrackFormat(0).sampleMimeType else null
                    // Groups whose first format has a non-video MIME type, such as cover-art
                    // images, are not counted.
                    if (mime != null && !mime.startsWith("video/")) continue  // images (cover art) aren't video
                    videoTracks++
                    if (group.isSelected) selectedVideo++
                }
                // A container with video that the selector skipped usually means no decoder could
                // handle it; this fires before the watchdog would.
                if (videoTracks > 0 && selectedVideo == 0
                    && !mpvSwapRequested && !firstFrameRendered) {
                    val vGroup = tracks.groups.firstOrNull {
                        it.type == C.TRACK_TYPE_VIDEO && it.length > 0
                    }
                    val fmt = vGroup?.getTrackFormat(0)
                    Log.w(
                        "WakoPlayerChain",
                        "[video] container has a video track but ExoPlayer selected none " +
                            "(codec=${fmt?.sampleMimeType}/${fmt?.codecs}) \u2192 undecodable, requesting MPV swap"
                    )
                    mpvSwapRequested = true
                    // The watchdog is cancelled because this request already covers the
                    // missing-frame case.
                    mainHandler.removeCallbacks(videoFrameWatchdog)
                    eventListener?.onRequestBackendSwap("video_track_unsupported")
                    // Returning skips the track-count and SSA/ASS checks for this callback.
                    return
                }

                // Diagnostic: list every text-track format.
                val fmts = ArrayList<String>()
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_TEXT) continue
                    for (i in 0 until group.length) {
                        val f = group.getTrackFormat(i)
                        fmts.add("mime=${f.sampleMimeType} codecs=${f.codecs} lang=${f.language}")
                    }
                }
                Log.i("WakoPlayerChain", "[ass] onTracksChanged: autoSwitch=$autoSwitchToMpvForAss requested=$assRequested textTracks=${fmts.size} $fmts")

                // Re-emit tracksRefresh when audio/subtitle counts change after READY.
                if (playbackReady) {
                    var audioCount = 0
                    var subCount = 0
                    for (group in tracks.groups) {
                        when (group.type) {
                            C.TRACK_TYPE_AUDIO -> audioCount += group.length
                            C.TRACK_TYPE_TEXT -> subCount += group.length
                        }
                    }
                    // Example: an external subtitle added by a re-prepare raises the text count
                    // from 2 to 3, which re-emits the track lists and stores 3.
                    if (audioCount != audioTrackCount || subCount != subtitleTrackCount) {
                        Log.i(
                            "ExoPlayerBackend",
                            "onTracksChanged: track count changed post-ready " +
                                "(audio ${audioTrackCount}\u2192${audioCount}, sub ${subtitleTrackCount}\u2192${subCount}) " +
                                "\u2014 re-emitting tracksRefresh"
                        )
                        audioTrackCount = audioCount
                        subtitleTrackCount = subCount
                        emitTracksRefresh()
                    }
                }

                // SSA/ASS subtitle in the container: request a swap to MPV when auto-switch is on.
                if (autoSwitchToMpvForAss && !assRequested) {
                    var hasAss = false
                    outer@ for (group in tracks.groups) {
                        if (group.type != C.TRACK_TYPE_TEXT) continue
                        for (i in 0 until group.length) {
                            val fmt = group.getTrackFormat(i)
                            val mimeOrCodec = (fmt.sampleMimeType ?: "") + " " + (fmt.codecs ?: "")
                            val s = mimeOrCodec.lowercase(Locale.ROOT)
                            // Checks the joined MIME type and codec string, so "text/x-ssa" and
                            // codecs ending in "/ass" both match.
                            if (s.contains("x-ssa") || s.contains("x-ass") || s.contains("/ssa") || s.contains("/ass")) {
                                hasAss = true
                                break@outer
                            }
                        }
                    }
                    if (hasAss) {
                        Log.i("WakoPlayerChain", "[ass] SSA/ASS track detected in container \u2192 requesting MPV swap")
                        // Set before notifying, so later track changes in the same load do not
                        // request the swap again.
                        assRequested = true
                        eventListener?.onRequestBackendSwap("ass_detected")
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                handlePlayerError(error)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                playerView?.requestLayout()
                // Match the surface buffer size to the video size
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Only a SurfaceView has a holder; a TextureView surface is left as is.
                    val surfaceView = playerView?.videoSurfaceView as? SurfaceView
                    surfaceView?.holder?.setFixedSize(videoSize.width, videoSize.height)
                }
                // Posted so the resize mode is recomputed after the layout requested above.
                mainHandler.post { reapplyResizeMode() }
            }

            override fun onRenderedFirstFrame() {
                PerfTrace.log("launch", "ExoPlayerBackend.onRenderedFirstFrame")
                firstFrameRendered = true
                // The watchdog is no longer needed once a frame has rendered.
                mainHandler.removeCallbacks(videoFrameWatchdog)
                eventListener?.onFirstFrame()
                // Posted to the view so it runs after the view has laid out the first frame.
                playerView?.post { reapplyResizeMode() }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Reports the requested state (playWhenReady), not whether audio is flowing.
                eventListener?.onPlayPauseChanged(mapOf("paused" to !playWhenReady))
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only seek-related discontinuities mark a seek; period transitions leave the flag
                // alone.
                if (reason == Player.DISCONTINUITY_REASON_SEEK ||
                    reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
                ) {
                    seeking = true
                }
            }

        })
    }

    // ——————————————————————————————————————————————————————————————————————————————————————————————
    // PlayerControls interface
    // ——————————————————————————————————————————————————————————————————————————————————————————————

    override fun attachView(parent: ViewGroup, listener: PlayerListener) {
        // Everything else assumes this ran: it sets the listener, inflates the view and builds the
        // first player.
        eventListener = listener

        // The parent is passed only so layout params inflate correctly; the view is added below.
        playerView = LayoutInflater.from(context).inflate(R.layout.player_view, parent, false) as PlayerView
        playerView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        playerView?.setShutterBackgroundColor(Color.TRANSPARENT)
        // No built-in controller or subtitle button, since control comes through PlayerControls.
        playerView?.useController = false
        playerView?.setShowSubtitleButton(false)
        playerView?.useArtwork = false
        playerView?.defaultArtwork = null
        playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT  // "fit" (default)
        // Kept out of focus traversal in both touch and key navigation.
        playerView?.isFocusable = false
        playerView?.isFocusableInTouchMode = false

        // Default subtitle style: white text with a black outline.
        playerView?.subtitleView?.let { view ->
            view.setStyle(
                CaptionStyleCompat(
                    Color.WHITE,
                    0,
                    0,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    null
                )
            )
            // Embedded styles and font sizes are honored by default; setSubtitleStyle switches
            // font sizes off and embedded styles off for custom colors.
            view.setApplyEmbeddedStyles(true)
            view.setApplyEmbeddedFontSizes(true)
            view.setBottomPaddingFraction(0.05f)
            applySubtitleTextSize(view, 1.0)
        }

        // The view is added before createPlayer, which assigns the player to it.
        parent.addView(playerView)

        createPlayer()
    }

    override fun onHostPause() {
        // Applied directly, not posted, so the pause takes effect before the host goes to the
        // background.
        player?.playWhenReady = false
    }

    override fun resumeSession() {
        // Posted so calls from any thread reach the player on the main thread.
        mainHandler.post { startPlayback() }
    }

    override fun pause() {
        mainHandler.post { player?.playWhenReady = false }
    }

    override fun togglePlayPause() {
        mainHandler.post { togglePlayPauseOnUi() }
    }

    /**
     * Stops the ticker and drops every pending post (watchdog, retries, re-prepares) before
     * releasing, so none runs against a released player. The view stays attached to its parent.
     */
    override fun release() {
        stopProgressTicker()
        mainHandler.removeCallbacksAndMessages(null)
        // Display restoration goes through the Activity, so it still runs after the handler is
        // cleared.
        restoreDisplayMode()
        try {
            loudnessEnhancer?.release()
        } catch (_: Throwable) {
        }
        loudnessEnhancer = null
        // The session is released before the player it wraps.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        eventListener = null
    }

    override fun loadFile(url: String) {
        if (url.isEmpty()) return
        // Reloading the current URL is ignored; the per-load flags below are not reset in that
        // case.
        if (url == this.url) return
        PerfTrace.log("launch", "ExoPlayerBackend.setVideoUrl")
        this.url = url
        playbackReady = false
        firstFrameRendered = false
        seeking = false
        // Retry, swap and ASS flags start fresh so each new file gets its own retry budget and
        // swap requests.
        retryCount = 0
        retryPending = false
        assRequested = false
        mpvSwapRequested = false
        mainHandler.removeCallbacks(videoFrameWatchdog)
        // -1 marks the counts as unreported until notifyPlayerReady runs for the new file.
        audioTrackCount = -1
        subtitleTrackCount = -1
        sourceFrameRate = 0f
        // Runs in parallel with prepare so display switching can start before the player reports
        // the rate.
        prescanFrameRate(url)
        // startPlayback is posted before the re-prepare, so both run on the main thread in that
        // order.
        mainHandler.post { startPlayback() }
        scheduleReprepare()
    }

    override fun setAudioUri(url: String) {
        if (url == audioUrl) return
        audioUrl = url
        // Before ready, the prepare already scheduled by loadFile reads audioUrl when it runs.
        if (playbackReady) scheduleReprepare()
    }

    override fun setExternalSubtitle(subtitle: Map<String, String>?) {
        // Compared before normalizing, so a map with an empty URL, stored as null, is treated as
        // new again on the next call.
        if (subtitle == externalSubtitleMap) return
        val usable = if (subtitle?.get("url").isNullOrEmpty()) null else subtitle
        externalSubtitleMap = usable
        val urlForLog = if (usable != null) usable["url"]?.take(60) else "null"
        Log.d("ExoPlayerBackend", "setExternalSubtitle: $urlForLog (hasReportedReady=$playbackReady)")
        if (url.isNotEmpty()) {
            // After ready, the re-prepare must also re-select the subtitle and re-emit the lists,
            // which READY does when this flag is set.
            if (playbackReady) pendingTracksRefresh = true
            scheduleReprepare()
        }
    }

    /**
     * Finds the track by format id or "audio_N" position and applies an override. It seeks 1 ms
     * forward when switching to an audio format of a different shape, but not on the first
     * selection.
     */
    override fun setAudioTrack(trackId: String) {
        if (trackId.isEmpty()) return
        if (trackId == selectedAudioTrackId) return
        PerfTrace.logWithExtras("tracks", "setAudioTrack.in", mapOf("trackId" to trackId))
        val tracks = player?.currentTracks
        if (tracks == null) {
            Log.w("ExoPlayerBackend", "setAudioTrack: '$trackId' skipped \u2014 no currentTracks yet")
            PerfTrace.log("tracks", "setAudioTrack.skipped-no-tracks")
            return
        }
        var audioIndex = 0
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val formatId = format.id ?: "audio_$audioIndex"
                // Either form of id is accepted, matching the ids that buildAudioTrackList
                // reports.
                if (formatId != trackId && "audio_$audioIndex" != trackId) {
                    audioIndex++
                    continue
                }
                // Skip the override if the target track is already selected
                val alreadySelected = group.isTrackSelected(i)
                if (alreadySelected) {
                    Log.d("ExoPlayerBackend", "setAudioTrack: '$trackId' already selected, skip re-apply")
                    PerfTrace.logWithExtras("tracks", "setAudioTrack.already-selected", mapOf("lang" to (format.language ?: "")))
                    selectedAudioTrackId = trackId
                    return
                }
                Log.d("ExoPlayerBackend", "setAudioTrack: selecting '$trackId' (lang=${format.language}, label=${format.label})")
                val targetLang = format.language ?: ""
                PerfTrace.logWithExtras("tracks", "setAudioTrack.applying-override",
                    mapOf("lang" to targetLang, "label" to (format.label ?: "")))
                // The first selection never nudges
                val prevAudioId = selectedAudioTrackId
                // The first selection after a prepare never seeks, because that is usually setting
                // the initial track.
                val firstAudio = prevAudioId.isEmpty()
                selectedAudioTrackId = trackId
                // Format of the currently playing audio track, to tell whether a nudge-seek is needed
                var beforeFormat: Format? = null
                // Finds the format that is playing now, before the override, to compare with the
                // target.
                for (g in tracks.groups) {
                    if (g.type != C.TRACK_TYPE_AUDIO) continue
                    for (k in 0 until g.length) {
                        if (g.isTrackSelected(k)) {
                            beforeFormat = g.getTrackFormat(k)
                            break
                        }
                    }
                    if (beforeFormat != null) break
                }
                // The same MIME type, channel count and sample rate count as a compatible switch
                // that needs no seek.
                val sameRoutableShape = beforeFormat != null
                    && beforeFormat.sampleMimeType == format.sampleMimeType
                    && beforeFormat.channelCount == format.channelCount
                    && beforeFormat.sampleRate == format.sampleRate
                val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                val curParams = player?.trackSelectionParameters ?: return
                player?.trackSelectionParameters = curParams.buildUpon()
                    .setOverrideForType(override)
                    .build()
                if (firstAudio) {
                    PerfTrace.log("tracks", "setAudioTrack.first-skip-nudge")
                    return
                }
                if (sameRoutableShape) {
                    val mime = format.sampleMimeType ?: ""
                    PerfTrace.logWithExtras("tracks", "setAudioTrack.skip-nudge-compatible", mapOf("mime" to mime, "channels" to format.channelCount, "rate" to format.sampleRate))
                    return
                }
                // Different audio format: seek 1ms forward so the new track starts cleanly
                val pos = player?.currentPosition ?: 0L
                val dur = player?.duration ?: Long.MAX_VALUE
                val safeDur = if (dur > 0) dur else Long.MAX_VALUE
                if (pos > 0) {
                    val fromMime = beforeFormat?.sampleMimeType ?: ""
                    val toMime = format.sampleMimeType ?: ""
                    PerfTrace.logWithExtras("tracks", "setAudioTrack.nudge-seek", mapOf("posMs" to pos, "fromMime" to fromMime, "toMime" to toMime))
                    val nudge = pos + 1L
                    player?.seekTo(nudge.coerceAtMost(safeDur - 1))
                }
                return
            }
        }
        // If no track matched, selectedAudioTrackId is unchanged, so the same id can be tried
        // again after tracks change.
        Log.w("ExoPlayerBackend", "setAudioTrack: '$trackId' not found ($audioIndex audio tracks scanned)")
    }

    /**
     * An empty id turns subtitles off; a non-empty id selects that text track and re-enables text
     * rendering.
     */
    override fun setSubtitleTrack(trackId: String) {
        // Turning off subtitles that were never turned on does nothing.
        if (trackId.isEmpty() && selectedSubtitleTrackId.isEmpty()) return
        if (trackId == selectedSubtitleTrackId) return
        PerfTrace.logWithExtras("tracks", "setSubtitleTrack.in", mapOf("trackId" to trackId, "prev" to selectedSubtitleTrackId))
        Log.d("ExoPlayerBackend", "setSubtitleTrack: '$trackId' (prev='$selectedSubtitleTrackId')")
        val tracks = player?.currentTracks
        if (tracks == null) {
            Log.w("ExoPlayerBackend", "setSubtitleTrack: '$trackId' skipped \u2014 no currentTracks yet (will retry on next prop update)")
            return
        }
        // Turning off clears any text override and disables the text type, as on a plain load.
        if (trackId.isEmpty()) {
            selectedSubtitleTrackId = trackId
            player?.trackSelectionParameters = (player?.trackSelectionParameters ?: return)
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            return
        }
        var textIndex = 0
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val formatId = format.id ?: "subtitle_$textIndex"
                // Either the format id or the "subtitle_N" position is accepted, matching
                // buildSubtitleTrackList.
                if (formatId != trackId && "subtitle_$textIndex" != trackId) {
                    textIndex++
                    continue
                }
                // On the first call, a track that is already showing, such as the default-flagged
                // external one, is only recorded, not applied again.
                if (selectedSubtitleTrackId.isEmpty() && group.isTrackSelected(i)) {
                    Log.d("ExoPlayerBackend", "setSubtitleTrack: '$trackId' already auto-selected on first call, skip re-apply")
                    selectedSubtitleTrackId = trackId
                    return
                }
                selectedSubtitleTrackId = trackId
                val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                val curParams = player?.trackSelectionParameters ?: return
                // Text tracks are enabled with the override because prepareMedia may have disabled
                // the type.
                player?.trackSelectionParameters = curParams.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(override)
                    .build()
                return
            }
        }
        // If no track matched, the recorded id is unchanged so the same request can succeed after
        // tracks change.
        Log.w("ExoPlayerBackend", "setSubtitleTrack: '$trackId' not found ($textIndex text tracks scanned)")
    }

    override fun setPreferredSubtitleLanguages(langs: List<String>) {
        // An empty list leaves the previous text-language preference in the player's parameters.
        preferredSubtitleLanguages = langs
        applyTrackLanguages()
    }

    override fun setPreferredAudioLanguages(langs: List<String>) {
        // An empty list leaves the previous audio-language preference in the player's parameters.
        preferredAudioLanguages = langs
        applyTrackLanguages()
    }

    /**
     * Reported in seconds, and 0.0 when there is no player.
     */
    override val position: Double get() = (player?.currentPosition ?: 0L) / 1000.0

    override fun getVideoWidth(): Int = player?.videoSize?.width ?: 0

    override fun getVideoHeight(): Int = player?.videoSize?.height ?: 0

    override fun setMediaMetadata(metadata: Map<String, String>?) {
        mediaMetadata = metadata
        // Before ready, the value is picked up by prepareMedia and again by notifyPlayerReady.
        if (playbackReady) {
            val mediaItem = player?.currentMediaItem ?: return
            val updated = mediaItem.buildUpon().setMediaMetadata(buildMediaMetadata()).build()
            player?.let { it.replaceMediaItem(it.currentMediaItemIndex, updated) }
        }
    }

    override fun setSubtitleStyle(fontScale: Double, textColor: String?, outline: Boolean, backgroundColor: String?) {
        subtitleFontScale = fontScale
        playerView?.subtitleView?.let { view ->
            val isDefault = textColor == null
            val edgeType = if (outline) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
            // An unparseable color falls back to white text; an unparseable or missing background
            // becomes 0, which is transparent.
            val fgColor = try { Color.parseColor(textColor ?: "#FFFFFF") } catch (_: Exception) { Color.WHITE }
            val bgColor = try { backgroundColor?.let { Color.parseColor(it) } ?: 0 } catch (_: Exception) { 0 }
            view.setStyle(CaptionStyleCompat(fgColor, bgColor, 0, edgeType, Color.BLACK, null))
            view.setApplyEmbeddedStyles(isDefault)
            view.setApplyEmbeddedFontSizes(false)
            // The font scale is stored above, so setPipActive can recompute the size later with
            // the same scale.
            applySubtitleTextSize(view, fontScale)
            view.setBottomPaddingFraction(0.05f)
        }
    }

    override fun setPipActive(pipActive: Boolean) {
        // Only a change recomputes the text size, using the last font scale from setSubtitleStyle.
        if (subtitleScaleEnabled == pipActive) return
        subtitleScaleEnabled = pipActive
        playerView?.subtitleView?.let { applySubtitleTextSize(it, subtitleFontScale) }
    }

    /**
     * This backend does not apply the passthrough setting.
     */
    override fun setPassthroughEnabled(enabled: Boolean) {}

    override fun setTitle(title: String) {
        this.title = title
    }

    override fun seekTo(absoluteSeconds: Double) {
        // Posted so seeks from any thread reach the player on the main thread; seconds become
        // whole milliseconds, 12.5 becoming 12500.
        mainHandler.post { player?.seekTo((absoluteSeconds * 1000).toLong()) }
    }

    override fun setStartPosition(seconds: Double) {
        // Before ready, the value is used by the next prepareMedia; after ready, it seeks at once.
        // A positive value clears the percent hint.
        if (seconds == seekSeconds) return
        seekSeconds = seconds
        if (seconds > 0.0) seekPercent = -1.0
        if (playbackReady) seekTo(seconds)
    }

    override fun setStartPercent(percent: Double) {
        if (percent == seekPercent) return
        // Read only in notifyPlayerReady, so a percent set after ready takes effect at the next
        // READY of a new prepare.
        seekPercent = percent
        if (percent > 0.0) seekSeconds = -1.0
    }

    override fun setDecoderPriority(priority: String) {
        // Takes effect only when createPlayer next builds a player.
        decoderPriority = priority
    }

    override fun setAutoFrameRate(enabled: Boolean) {
        autoFrameRate = enabled
        if (enabled) {
            val rate = sourceFrameRate
            // Enabling with a known rate switches now; otherwise the switch happens when the rate
            // is detected.
            if (rate > 0f) switchDisplayRefreshRate(rate)
            return
        }
        // Disabling restores the mode saved before the first switch.
        restoreDisplayMode()
    }

    override fun setAudioDescriptionEnabled(enabled: Boolean) {
        audioDescriptionEnabled = enabled
        val currentPlayer = player ?: return
        try {
            // The cast works only for the DefaultTrackSelector parameters builder; any failure is
            // ignored, and the field still applies to the next createPlayer.
            val builder = currentPlayer.trackSelectionParameters.buildUpon() as DefaultTrackSelector.Parameters.Builder
            currentPlayer.trackSelectionParameters = builder.setPreferredAudioRoleFlags(if (enabled) C.ROLE_FLAG_DESCRIBES_VIDEO else 0).build()
        } catch (_: Throwable) {
        }
    }

    override fun setVolume(volume: Double) {
        // Example: 1.4 plays at full player volume with 240 mB of enhancer gain; 3.0 is clamped to
        // 2.0.
        userVolume = volume.coerceIn(0.0, 2.0)
        applyVolume()
    }

    override fun setSpeed(speed: Float) {
        val clamped = speed.coerceIn(0.25f, 4.0f)
        // Clamped to 0.25–4.0, so 8.0 plays at 4.0.
        mainHandler.post { player?.setPlaybackSpeed(clamped) }
    }

    override fun setNetworkTimeout(seconds: Int) {
        // At least 5 s: 2 becomes 5000 ms and 20 becomes 20000 ms. Factories that already exist
        // keep their old timeout.
        networkTimeoutMs = seconds.coerceAtLeast(5) * 1000
    }

    override fun setAutoSwitchToMpvForAss(enabled: Boolean) {
        // Read in onTracksChanged; turning it on does not re-check tracks that were already
        // reported.
        autoSwitchToMpvForAss = enabled
    }

    /**
     * Reports the requested state, so it is true while buffering with play requested.
     */
    override fun isPlaying(): Boolean = player?.playWhenReady ?: false

    override fun setResizeMode(mode: String) {
        // Stored even without a view, so reapplyResizeMode can apply it once there is one.
        resizeMode = mode
        val view = playerView ?: return
        Log.i("ExoPlayerBackend", "setResizeMode: mode=$mode")
        // The zoom and forced ratio from the previous mode are reset first, so modes never stack.
        applyVideoScale(1.0f)
        aspectRatio = 0f
        when (mode) {
            "stretch" -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            "cinema" -> {
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // Cinema keeps the fit layout and zooms the frame by 1.33, cropping the edges.
                applyVideoScale(1.33f)
            }
            "fit" -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            "fill" -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "zoom" -> {
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // Zoom uses a smaller 1.15 scale on top of fit.
                applyVideoScale(1.15f)
            }
            "cover" -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "aspect_4_3" -> {
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // A forced 4:3 ratio replaces the decoded ratio until another mode is set.
                aspectRatio = 1.3333334f
            }
            "contain" -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            "aspect_16_9" -> {
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                aspectRatio = 1.7777778f
            }
            else -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        // Modes without a forced ratio fall through to the ratio computed from the decoded video
        // size.
        if (aspectRatio > 0f) {
            applyAspectRatioOverride()
            return
        }
        applyVideoAspectRatio()
    }

    // ——————————————————————————————————————————————————————————————————————————————————————————————
    // Player state helpers
    // ——————————————————————————————————————————————————————————————————————————————————————————————

    private fun startPlayback() {
        // Posted from resumeSession and loadFile so it runs on the main thread.
        player?.playWhenReady = true
    }

    private fun togglePlayPauseOnUi() {
        // Flips the requested play state; onPlayWhenReadyChanged then reports the new paused
        // value.
        player?.apply { playWhenReady = !playWhenReady }
    }

    companion object {
        /**
         * Used by matchesForcedSubtitle on labels; the optional "d" lets both "force" and "forced"
         * match.
         */
        private val forcedSubtitlePattern = Regex("""\bforced?\b""", RegexOption.IGNORE_CASE)

        /**
         * Min and max buffer are equal, so the player aims for a fixed 50 s ahead.
         */
        private const val MIN_BUFFER_MS = 50000
        private const val MAX_BUFFER_MS = 50000
        /**
         * Playback starts with 1 s buffered.
         */
        private const val BUFFER_FOR_PLAYBACK_MS = 1000
        /**
         * After a stall, 2 s must be buffered before playback resumes.
         */
        private const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2000

        // Patterns that indicate a codec/renderer-init failure that retrying won't fix.
        private val CODEC_ERROR_RE = Regex(
            listOf(
                "decoder_exception", "no_decoder", "codec.*error",
                "exceeds_capabilities", "unsupported.*codec",
                "mediacodec.*exception", "dolby.*vision", "hevc.*error",
                "no suitable decoder", "decoder initialization failed",
                "decoder_init", "ffmpegaudiorenderer", "audiorenderer.*error",
                "renderer.*error.*audio"
            ).joinToString("|"),
            RegexOption.IGNORE_CASE
        )
    }
}
