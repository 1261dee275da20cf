/*
 * Hosts a video player in an Expo view. It builds either an MPV or an ExoPlayer backend on demand,
 * passes props, commands and key presses to it, and relays backend callbacks to JS as events. Most
 * prop setters store their value in a field, then on the next main-loop pass call ensureBackend
 * and apply it; the first such call creates the backend and replays every stored setting. A codec
 * error or swap request in smart mode can rebuild the player on MPV at most once per view,
 * reloading the saved URL near the current position. The view also tracks picture-in-picture
 * state, hides system bars, wraps the window's key callback and observes the activity lifecycle,
 * setting these up on attach and tearing them down on detach.
 */
package app.syvoro.wakoplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import `is`.xyz.mpv.MPVLib

import app.player.ExoPlayerBackend
import app.player.MpvBackend
import app.player.PerfTrace
import app.player.PlayerControls
import app.player.PlayerListener

/**
 * Registers a React host lifecycle listener at construction and removes it on detach. The backend
 * instance is owned here and released on detach or host destroy.
 */
class WakoPlayerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * Null until ensureBackend or switchToMpvBackend creates one, and null again after
     * releaseBackend.
     */
    private var backend: PlayerControls? = null
    /**
     * Guards ensureBackend so only one backend is built. releaseBackend clears it, so the next
     * posted setter builds a fresh backend.
     */
    private var backendInitialized = false
    /**
     * Evaluated once, on first use. It is read only by handleWindowLevelKey, to leave left/right
     * arrows to the window on leanback devices.
     */
    private val isTvDevice: Boolean by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Each of these dispatchers emits a JS event of the same name; onEnd carries no payload.
     */
    val onReady by EventDispatcher<Map<String, Any>>()
    val onProgress by EventDispatcher<Map<String, Any>>()
    val onEnd by EventDispatcher<Unit>()
    val onError by EventDispatcher<Map<String, Any>>()
    val onHardwareKeyPress by EventDispatcher<Map<String, Any>>()
    val onPlayPauseChanged by EventDispatcher<Map<String, Any>>()
    val onBackendAutoSwitched by EventDispatcher<Map<String, Any>>()
    val onBufferingChange by EventDispatcher<Map<String, Any>>()
    val onTracksRefresh by EventDispatcher<Map<String, Any>>()
    val onRenderedFirstFrame by EventDispatcher<Map<String, Any>>()
    val onPipModeChanged by EventDispatcher<Map<String, Any>>()
    val onPipClose by EventDispatcher<Map<String, Any>>()

    /**
     * Passed to attachView by both ensureBackend and switchToMpvBackend. Most callbacks are
     * forwarded straight to JS, but errors, swap requests, first frame and play/pause changes get
     * extra handling first.
     */
    private val backendListener = object : PlayerListener {
        override fun onReady(info: Map<String, Any>) {
            this@WakoPlayerView.onReady(info)
        }
        override fun onProgress(info: Map<String, Any>) {
            this@WakoPlayerView.onProgress(info)
        }
        override fun onEnd() {
            this@WakoPlayerView.onEnd(Unit)
        }
        override fun onError(info: Map<String, Any>) {
            // Auto-fallback: in smart mode, a codec error on ExoPlayer retries once on the MPV
            // backend. Non-codec errors (HTTP, network, etc) propagate to JS.
            val isCodec = info["isCodecError"] as? Boolean ?: false
            // Fallback needs all three: the current backend is ExoPlayer, MPV is available, and no
            // switch has happened yet. For example, a second error after a switch finds
            // hasAttemptedFallback true and goes to JS.
            val canFallback = !useMpv && MPVLib.isAvailable() && !hasAttemptedFallback
            Log.w("WakoPlayerChain", "[error] onError from backend. isCodec=$isCodec useMpv=$useMpv smart=$smartMode canFallback=$canFallback attempted=$hasAttemptedFallback msg=${info["message"]}")
            if (canFallback && smartMode && isCodec) {
                Log.i("WakoPlayerChain", "[error] ✅ smart auto-fallback → MPV (codec error)")
                // Set before switching so any further error or swap request, from either backend,
                // cannot start a second switch.
                hasAttemptedFallback = true
                val errMsg = info["message"] as? String
                // A message of "boom" gives the reason "codec error (boom)"; a null or blank
                // message gives just "codec error".
                val suffix = if (!errMsg.isNullOrBlank()) " ($errMsg)" else ""
                switchToMpvBackend("codec error$suffix")
                return // Don't propagate the error — MPV will handle it
            }
            if (canFallback && smartMode && !isCodec) {
                Log.i("WakoPlayerChain", "[error] ⛔ smart mode but NOT a codec error — propagating to JS (HTTP/network/etc; MPV cannot help)")
            } else {
                Log.i("WakoPlayerChain", "[error] propagating to JS (no fallback — smart=$smartMode)")
            }
            this@WakoPlayerView.onError(info)
        }
        override fun onBufferingChange(info: Map<String, Any>) {
            this@WakoPlayerView.onBufferingChange(info)
        }
        override fun onTracksRefresh(info: Map<String, Any>) {
            this@WakoPlayerView.onTracksRefresh(info)
        }
        override fun onFirstFrame() {
            // Refreshes the PiP parameters, which read the backend's current video size and play
            // state, before telling JS a frame was rendered.
            updateAutoEnterPipParams()
            onRenderedFirstFrame(emptyMap<String, Any>())
        }
        override fun onRequestBackendSwap(reason: String) {
            // Same gates as the codec fallback in onError, minus the codec check. Any failed gate
            // ignores the request silently, without emitting an error.
            if (useMpv || !smartMode || hasAttemptedFallback || !MPVLib.isAvailable()) return
            Log.i("WakoPlayerChain", "[swap] onRequestBackendSwap reason=$reason → switching to MPV")
            hasAttemptedFallback = true
            switchToMpvBackend(reason)
        }
        override fun onPlayPauseChanged(info: Map<String, Any>) {
            // A missing or non-Boolean "paused" entry counts as playing.
            val paused = (info["paused"] as? Boolean) ?: false
            val playing = !paused
            // The screen is kept awake only while playing; isPlaying is the field that onHostPause
            // falls back on when there is no backend.
            keepScreenOn = playing
            isPlaying = playing
            Log.i(
                "WakoPlayerPiP",
                "[playPause] paused=$paused -> isPlaying=$isPlaying"
            )
            // Auto-enter PiP depends on the play state, so the parameters are refreshed before JS
            // hears about the change.
            updateAutoEnterPipParams()
            this@WakoPlayerView.onPlayPauseChanged(info)
        }
    }

    /**
     * Chosen once, when a backend is created. After an automatic switch it stays true, so any
     * later rebuild asks for MPV again.
     */
    private var useMpv = false
    private var hasAttemptedFallback = false
    /**
     * This and the next two values are stored even before a backend exists. ensureBackend and
     * switchToMpvBackend push them to each new backend.
     */
    private var decoderPriority: String = "prefer-device"
    /**
     * Passed to setNetworkTimeout as seconds.
     */
    private var sourceTimeoutSec: Int = 30
    private var mpvHwDecMode: String = "auto-safe"
    private var savedUrl: String? = null // Saved for re-init on backend switch
    private var volumeBoost = 1.0 // Applied per-backend in ensureBackend()
    private var tunneledPlayback = false // Applied per-backend in ensureBackend()
    private var audioPassthrough = false // Applied per-backend in ensureBackend()

    private var autoFrameRateMatching = false // Applied in ensureBackend()

    // Whether playback was running when the host paused; playback resumes once PiP is entered.
    private var wasPlayingBeforeHostPause = false

    // Last play state reported by the backend.
    private var isPlaying = false
    // True while PiP is being entered or is active; host pause handling is skipped then.
    private var pipActiveOrEntering = false
    /**
     * -1.0 means unset. switchToMpvBackend uses it as the resume point when the old backend had
     * not passed one second, but only applies it when positive.
     */
    private var savedStartPosition: Double = -1.0
    /**
     * Also -1.0 when unset. During a switch it is applied only if resumePos is not positive and
     * this value is above zero.
     */
    private var savedStartPositionPercent: Double = -1.0
    /**
     * From here to savedSubtitleOutline, the values are replayed onto the new backend by
     * switchToMpvBackend.
     */
    private var savedTitle: String? = null
    private var savedMediaMetadata: Map<String, String>? = null
    private var savedSubtitleColor: String? = null
    private var savedSubtitleBackground: String? = null
    private var savedResizeMode: String = "contain"
    private var savedSubtitleFontScale: Double = 1.0
    private var savedSubtitleOutline: Boolean = true
    // Whether a subtitle style prop was applied; switchToMpvBackend then replays the style.
    private var subtitleStyleSet = false

    /**
     * Forces a measure and layout pass at the view's current bounds, using exact specs. Children
     * that request layout are then sized and positioned on the next main-loop pass.
     */
    private val layoutRunnable = object : Runnable {
        override fun run() {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }

    /**
     * Null means the status bar prop was never set. Otherwise the value is applied on attach, on
     * each window focus gain, and immediately when a controller is cached.
     */
    private var pendingStatusBarHidden: Boolean? = null
    /**
     * Cached in onAttachedToWindow on Android 12+ and cleared on detach. setStatusBarHidden
     * applies to it directly only while it is set.
     */
    private var cachedInsetsController: WindowInsetsController? = null
    /**
     * Kept so uninstallWindowKeyInterceptor can check, by identity, whether this wrapper is still
     * the window's current callback.
     */
    private var installedWrapper: Window.Callback? = null
    private var windowKeyListenerInstalled = false
    /**
     * The activity whose window holds the wrapper, so removal targets that same window.
     */
    private var installedActivity: Activity? = null
    // When set, player keys arriving through the window interceptor are swallowed.
    private var inputLocked = false

    // Passive instances never install the window-level key interceptor.
    private var passive = false
    // Last PiP state reported to JS.
    private var lastReportedPipMode = false

    // Observer on the host activity's lifecycle; pauses playback when the activity stops.
    private var activityStopObserver: DefaultLifecycleObserver? = null
    // The lifecycle the observer was added to, so it is removed from that one.
    private var activityStopLifecycle: Lifecycle? = null
    /**
     * Wall-clock milliseconds of the last accepted toggle, used for the 300 ms debounce in
     * togglePlayPause.
     */
    private var lastToggleTime = 0L
    /**
     * Allows the automatic ExoPlayer-to-MPV switch in onError and onRequestBackendSwap.
     */
    private var smartMode = false

    private val lifecycleEventListener = object : LifecycleEventListener {
        override fun onHostResume() {
            // The PiP check runs before the flag is cleared, so a PiP entry seen here can still
            // resume playback that was running before the pause.
            reportPipModeIfChanged()
            wasPlayingBeforeHostPause = false
        }

        override fun onHostPause() {
            // While PiP is active or being entered, playback keeps running in the PiP window.
            if (!pipActiveOrEntering) {
                // With no backend, the last play state reported through the listener is used
                // instead.
                wasPlayingBeforeHostPause = backend?.isPlaying() ?: isPlaying
                backend?.onHostPause()
            }
        }

        override fun onHostDestroy() {
            // Only releases the backend; the listener itself is removed in onDetachedFromWindow.
            releaseBackend()
        }
    }

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
        // The play/pause callback later ties keepScreenOn to the play state.
        keepScreenOn = true
        // Keep this view and its children out of focus traversal.
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // If the React context is not a ReactContext, no host lifecycle callbacks are received.
        val rctx = appContext.reactContext as? ReactContext
        rctx?.addLifecycleEventListener(lifecycleEventListener)
    }

    fun setVideoUrl(url: String) {
        val urlPrefix = if (url.startsWith("http")) "http" else if (url.startsWith("plugin://")) "plugin" else "other"
        PerfTrace.logWithExtras("launch", "WakoPlayerView.setVideoUrl.bridge", mapOf("urlKind" to urlPrefix))
        // The URL is saved and loaded on a later main-loop pass. Setters posted before it have
        // already created the backend with their settings applied.
        post {
            PerfTrace.log("launch", "WakoPlayerView.setVideoUrl.post")
            // Kept so switchToMpvBackend can reload the same source; without it a switch is
            // skipped.
            savedUrl = url
            ensureBackend()
            backend?.loadFile(url)
        }
    }

    fun setSmartMode(value: Boolean) {
        Log.i("WakoPlayerChain", "[props] setSmartMode=$value (prev=$smartMode)")
        // Only stored; it is read the next time a backend error or swap request arrives.
        smartMode = value
    }

    fun setUseMpv(value: Boolean) {
        Log.i("WakoPlayerChain", "[props] setUseMpv=$value (prev=$useMpv, backendInit=$backendInitialized)")
        // Only stored. It takes effect when ensureBackend next creates a backend, so changing it
        // after creation does not swap the current player.
        useMpv = value
    }

    fun setVideoTitle(title: String) {
        // Like the other posted setters, this stores the value for replay during a switch, creates
        // the backend if needed, then applies the value.
        post {
            savedTitle = title
            ensureBackend()
            backend?.setTitle(title)
        }
    }

    fun setMediaMetadata(metadata: Map<String, String>?) {
        post {
            savedMediaMetadata = metadata
            ensureBackend()
            backend?.setMediaMetadata(metadata)
        }
    }

    fun setStartPosition(position: Double) {
        post {
            // Also the fallback resume point used by switchToMpvBackend.
            savedStartPosition = position
            ensureBackend()
            backend?.setStartPosition(position)
        }
    }

    fun setStartPositionPercent(percent: Double) {
        post {
            savedStartPositionPercent = percent
            ensureBackend()
            backend?.setStartPercent(percent)
        }
    }

    /**
     * The chosen track is not stored, so a backend switch does not reselect it.
     */
    fun setAudioTrack(trackId: String) {
        post {
            ensureBackend()
            backend?.setAudioTrack(trackId)
        }
    }

    fun setSubtitleTrack(trackId: String) {
        post {
            ensureBackend()
            // The id "__external__" is never forwarded. The track is also not stored, so a switch
            // does not reselect it.
            if (trackId != "__external__") {
                backend?.setSubtitleTrack(trackId)
            }
        }
    }

    fun setDebugMode(value: Boolean) {
        // When true, ensureBackend shows a short Toast naming the chosen backend.
        debugMode = value
    }

    /**
     * This and the other direct setters run without post. Before a backend exists they only store
     * the value, which ensureBackend replays later.
     */
    fun setAudioPassthrough(enabled: Boolean) {
        audioPassthrough = enabled
        backend?.setPassthroughEnabled(enabled)
    }

    fun setVolumeBoost(boost: Double) {
        volumeBoost = boost
        backend?.setVolume(boost)
    }

    fun setTunneledPlayback(enabled: Boolean) {
        tunneledPlayback = enabled
        backend?.setTunneledPlayback(enabled)
    }

    fun setInputLocked(locked: Boolean) {
        // Checked only in handleWindowLevelKey. Keys reaching dispatchKeyEvent by other routes are
        // not blocked by it.
        inputLocked = locked
    }

    fun setDecoderPriority(priority: String) {
        decoderPriority = priority
        backend?.setDecoderPriority(priority)
    }

    fun setSourceTimeoutSec(seconds: Int) {
        sourceTimeoutSec = seconds
        backend?.setNetworkTimeout(seconds)
    }

    fun setMpvHwDecMode(mode: String) {
        mpvHwDecMode = mode
        backend?.setHwdec(mode)
    }

    /**
     * The subtitle details are not stored, so a backend switch does not re-add them.
     */
    fun setExternalSubtitle(details: Map<String, String>?) {
        post {
            ensureBackend()
            backend?.setExternalSubtitle(details)
        }
    }

    fun setAutoFrameRateMatching(enabled: Boolean) {
        autoFrameRateMatching = enabled
        backend?.setAutoFrameRate(enabled)
    }

    fun setAutoSwitchToMpvForAss(value: Boolean) {
        Log.i("WakoPlayerChain", "[props] setAutoSwitchToMpvForAss=$value (prev=$autoSwitchToMpvForAss)")
        autoSwitchToMpvForAss = value
        backend?.setAutoSwitchToMpvForAss(value)
    }
    private var autoSwitchToMpvForAss = false
    private var autoEnterPip = false

    /**
     * Turning passive off does not install the interceptor at once; that happens on the next
     * attach.
     */
    fun setPassive(value: Boolean) {
        passive = value
        // If something was already installed, remove the interceptor when flipping passive on
        if (value && windowKeyListenerInstalled) uninstallWindowKeyInterceptor()
    }
    private var preserveAssStyling = true

    fun setPreserveAssStyling(enabled: Boolean) {
        preserveAssStyling = enabled
        backend?.setPreserveAssStyling(enabled)
    }

    fun setStatusBarHidden(hidden: Boolean) {
        // The value is stored first so that attach or focus gain can apply it if no controller is
        // cached yet. Direct application needs Android 12+.
        post {
            pendingStatusBarHidden = hidden
            val controller = cachedInsetsController
            if (controller != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyStatusBarHidden(controller, hidden)
            }
            // If not attached yet, pending state will be applied in onAttachedToWindow/onWindowFocusChanged
        }
    }

    fun setPreferredAudioLanguages(langs: List<String>) {
        preferredAudioLanguages = langs
        backend?.setPreferredAudioLanguages(langs)
    }

    fun setPreferredSubtitleLanguages(langs: List<String>) {
        preferredSubtitleLanguages = langs
        backend?.setPreferredSubtitleLanguages(langs)
    }

    /**
     * Each failure path reports isInPipMode=false to JS. Success is reported later by
     * reportPipModeIfChanged, once the activity's PiP state is seen to change.
     */
    fun enterPictureInPicture() {
        Log.i("WakoPlayerPiP", "[enterPiP] requested (manual button) isPlaying=$isPlaying")
        post {
            // Below Android 8.0 the PiP APIs are missing, so the request is answered as failed
            // right away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                onPipModeChanged(mapOf("isInPipMode" to false))
                return@post
            }
            val act = findActivity()
            if (act == null) {
                onPipModeChanged(mapOf("isInPipMode" to false))
                return@post
            }
            // Mark PiP as pending while the enter transition runs.
            pipActiveOrEntering = true
            // The backend is told PiP is active while it is entered. Each failure path below tells
            // it PiP is off again and clears the pending flag.
            backend?.setPipActive(true)
            try {
                val params = PictureInPictureParams.Builder()
                // While the video size is unknown (0), no aspect ratio is set and the system
                // default is used.
                val vw = backend?.getVideoWidth() ?: 0
                val vh = backend?.getVideoHeight() ?: 0
                if (vw > 0 && vh > 0) {
                    val ratio = clampPipRatio(vw, vh)
                    params.setAspectRatio(ratio)
                }
                // A false return means the system refused the request. The pending flag and the
                // backend's PiP state are undone so host pause handling works again.
                val entered = act.enterPictureInPictureMode(params.build())
                if (!entered) {
                    pipActiveOrEntering = false
                    backend?.setPipActive(false)
                    onPipModeChanged(mapOf("isInPipMode" to false))
                    return@post
                }
                // If the activity is not in PiP after one second and no PiP state was reported,
                // report PiP as not entered.
                postDelayed({
                    // Runs one second after a successful request. If the activity is in PiP, or
                    // PiP was already reported, the check does nothing.
                    val inPip = findActivity()?.isInPictureInPictureMode == true
                    if (inPip) return@postDelayed
                    if (lastReportedPipMode) return@postDelayed
                    pipActiveOrEntering = false
                    backend?.setPipActive(false)
                    onPipModeChanged(mapOf("isInPipMode" to false))
                }, 1000)
            } catch (e: Exception) {
                Log.w("WakoPlayerPiP", "enterPictureInPicture failed", e)
                // Any exception, for example from the params builder or the enter call, rolls back
                // the same state as a refusal.
                pipActiveOrEntering = false
                backend?.setPipActive(false)
                onPipModeChanged(mapOf("isInPipMode" to false))
            }
        }
    }

    fun setAutoEnterPip(enabled: Boolean) {
        // Repeated identical props skip the activity call.
        if (autoEnterPip == enabled) return
        autoEnterPip = enabled
        updateAutoEnterPipParams()
    }

    fun setResizeMode(mode: String) {
        Log.i("WakoPlayerChain", "[props] setResizeMode=$mode (prev=$savedResizeMode)")
        post {
            // Stored so switchToMpvBackend can restore the same resize mode on MPV.
            savedResizeMode = mode
            ensureBackend()
            backend?.setResizeMode(mode)
        }
    }

    fun setSubtitleColor(color: String?) {
        post {
            // All four subtitle setters go through applySubtitleStyle, which sends the full saved
            // style at once. A change to one field therefore resends the others unchanged.
            savedSubtitleColor = color
            ensureBackend()
            applySubtitleStyle()
        }
    }

    fun setSubtitleBackground(bg: String?) {
        post {
            savedSubtitleBackground = bg
            ensureBackend()
            applySubtitleStyle()
        }
    }

    fun setSubtitleFontScale(scale: Double) {
        post {
            savedSubtitleFontScale = scale
            ensureBackend()
            applySubtitleStyle()
        }
    }

    fun setSubtitleOutline(outline: Boolean) {
        post {
            savedSubtitleOutline = outline
            ensureBackend()
            applySubtitleStyle()
        }
    }

    fun play() {
        // Play resumes the backend session instead of calling a separate play method.
        backend?.resumeSession()
    }

    fun pause() {
        backend?.pause()
    }

    fun seekTo(positionSeconds: Double) {
        backend?.seekTo(positionSeconds)
    }

    fun setPlaybackSpeed(speed: Float) {
        backend?.setSpeed(speed)
    }

    fun setAudioUri(url: String) {
        // The URI is not stored, so it is not reapplied after a backend switch.
        post {
            ensureBackend()
            backend?.setAudioUri(url)
        }
    }

    override fun performClick(): Boolean {
        // Always reports the click as handled, whatever super returns.
        super.performClick()
        return true
    }

    private var debugMode = false
    private var preferredAudioLanguages = listOf<String>()
    /**
     * Both lists are replayed by ensureBackend and switchToMpvBackend.
     */
    private var preferredSubtitleLanguages = listOf<String>()

    /**
     * Callers pass only positive sizes. 1920x1080 gives 1.78, which is inside [1/2.39, 2.39], so
     * the ratio is 1920/1080. 2560x1000 gives 2.56, above the limit, so the ratio becomes 238/100.
     * 1000x2560 gives 0.39, below the limit, so it becomes 100/238.
     */
    private fun clampPipRatio(w: Int, h: Int): Rational {
        val max = 2.39
        val min = 1.0 / max
        val ar = w.toDouble() / h.toDouble()
        return when {
            ar > max -> Rational(238, 100)
            ar < min -> Rational(100, 238)
            else -> Rational(w, h)
        }
    }

    /**
     * Called on attach, first frame, play/pause change and auto-enter prop changes. Auto-enter is
     * turned on only while the prop is set and the backend reports it is playing.
     */
    private fun updateAutoEnterPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val act = findActivity() ?: return
        if (act.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) != true) return
        try {
            val vw = backend?.getVideoWidth() ?: 0
            val vh = backend?.getVideoHeight() ?: 0
            // Reads the backend's live state rather than the isPlaying field, and counts no
            // backend as not playing.
            val isPlaying = backend?.isPlaying() ?: false
            val shouldAutoEnter = autoEnterPip && isPlaying
            val builder = PictureInPictureParams.Builder()
                .setAutoEnterEnabled(shouldAutoEnter)
            if (vw > 0 && vh > 0) {
                val ratio = clampPipRatio(vw, vh)
                builder.setAspectRatio(ratio)
            }
            // Each call replaces the activity's PiP params, so a later call with a ratio also
            // refreshes the aspect ratio.
            act.setPictureInPictureParams(builder.build())
            Log.i(
                "WakoPlayerPiP",
                "[autoParams] setAutoEnterEnabled=$shouldAutoEnter (autoEnterPip=$autoEnterPip playing=$isPlaying) ratio=" +
                    if (vw > 0 && vh > 0) "$vw:$vh" else "none"
            )
        } catch (e: Exception) {
            // Failures are only logged; the previous params stay in effect.
            Log.w("WakoPlayerPiP", "updateAutoEnterPipParams failed", e)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event goes straight to super.
        event ?: return super.dispatchKeyEvent(event)
        Log.i(
            "WakoPlayerKey",
            "dispatchKeyEvent action=${event.action} keyCode=${event.keyCode} keyCodeName=${KeyEvent.keyCodeToString(event.keyCode)} " +
            "repeatCount=${event.repeatCount} hasFocus=${hasFocus()} isFocused=$isFocused"
        )
        // Media and headset keys are handled here and consumed on both key-down and key-up.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Held play/pause keys toggle once, since only the first down event (repeat 0)
                    // acts. togglePlayPause also debounces.
                    if (event.repeatCount == 0) togglePlayPause()
                    return true // Always consume, including repeats
                }
                // Play and pause act on every down event, repeats included.
                KeyEvent.KEYCODE_MEDIA_PLAY -> { play(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { pause(); return true }
                // Fast-forward and next both map to "ArrowRight", and rewind and previous to
                // "ArrowLeft". The repeat count is included on every repeat so JS can treat a held
                // key as continuous seeking.
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    onHardwareKeyPress(mapOf("key" to "ArrowRight", "repeatCount" to event.repeatCount))
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    onHardwareKeyPress(mapOf("key" to "ArrowLeft", "repeatCount" to event.repeatCount))
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    onHardwareKeyPress(mapOf("key" to "ArrowRight", "repeatCount" to event.repeatCount))
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    onHardwareKeyPress(mapOf("key" to "ArrowLeft", "repeatCount" to event.repeatCount))
                    return true
                }
            }
        }
        // Also consume the matching key-up events.
        if (event.action == KeyEvent.ACTION_UP) {
            // Consuming the up event too keeps the window from seeing a lone key-up for a key this
            // view handled on down.
            when (event.keyCode) {
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    return true
                }
            }
        }
        // Resolve the semantic key name once, then branch on action below.
        val keyName: String? = when (event.keyCode) {
            // Center, enter, space and numpad enter all map to "PlayPause"; escape and back map to
            // "Escape".
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_NUMPAD_ENTER -> "PlayPause"
            KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK -> "Escape"
            else -> null
        }
        if (keyName != null) {
            Log.i("WakoPlayerKey", "matched keyName=${keyName}, dispatching")
            // Up events and other actions for a mapped key reach the return below without
            // emitting, so both halves of the press are consumed.
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyName == "PlayPause") {
                    if (event.repeatCount == 0) togglePlayPause()
                } else {
                    // Seek keys are emitted on repeats too; other keys only on the first press.
                    val isSeek = keyName == "ArrowLeft" || keyName == "ArrowRight"
                    // Holding DPAD_UP emits once, at repeat 0. Holding DPAD_RIGHT emits on repeats
                    // 0, 1, 2 and so on.
                    if (event.repeatCount == 0 || isSeek) {
                        Log.i("WakoPlayerKey", "emit onHardwareKeyPress key=$keyName")
                        onHardwareKeyPress(mapOf("key" to keyName, "repeatCount" to event.repeatCount))
                    }
                }
            }
            return true
        }
        Log.i("WakoPlayerKey", "no handler, falling through to super")
        // Unmapped keys keep the default ViewGroup dispatch.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Called by the Window.Callback wrapper. Returns true when the player consumed the key,
     * false to let the window handle it normally.
     *
     * Only left/right arrows, space, headset hook and media keys are taken; on TV devices the
     * left/right arrows are left to the window.
     */
    internal fun handleWindowLevelKey(event: KeyEvent): Boolean {
        when (event.keyCode) {
            // On other devices the arrows continue to the lock check below. Up/down, center, enter
            // and back are not taken at window level at all.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isTvDevice) return false
            }
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> Unit
            else -> return false
        }

        // When locked, consume the event without acting on it.
        if (inputLocked) return true

        // Forward to dispatchKeyEvent which performs seek/play-pause and other bindings.
        return dispatchKeyEvent(event)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Every layout request also schedules layoutRunnable, which measures and lays out again at
        // the current size.
        post(layoutRunnable)
    }

    // ── Window-level key interception ─────────────────────────────────────────
    //
    // The activity's Window.Callback is wrapped so player keys reach this view
    // before the rest of the window's key handling.

    private var originalWindowCallback: Window.Callback? = null

    /**
     * Installs the Window.Callback wrapper once. When no activity is found yet,
     * retries on the next main-loop pass.
     */
    private fun installWindowKeyInterceptor() {
        // Idempotent: at most one wrapper is installed per view until it is uninstalled.
        if (windowKeyListenerInstalled) return
        val activity = findActivity()
        if (activity == null) {
            Log.w("WakoPlayerKey", "installWindowKeyInterceptor: no activity — context class=${context.javaClass.name}")
            // Keeps reposting each main-loop pass until an activity is found or another call has
            // installed the wrapper.
            post { if (!windowKeyListenerInstalled) installWindowKeyInterceptor() }
            return
        }
        // Unlike a missing activity, a missing window or callback gives up without retrying.
        val window = activity.window ?: return
        val prev = window.callback ?: return
        // The wrapper forwards to prev, and prev is restored when the wrapper is removed.
        originalWindowCallback = prev
        installedActivity = activity
        installedWrapper = WindowKeyInterceptor(prev, this)
        window.callback = installedWrapper
        windowKeyListenerInstalled = true
        Log.i("WakoPlayerKey", "Window.Callback wrapper installed on ${activity.javaClass.simpleName}")
    }

    private fun uninstallWindowKeyInterceptor() {
        if (!windowKeyListenerInstalled) return
        // Restore the original callback only if our wrapper is still the window's current one;
        // otherwise leave the chain untouched.
        val activity = installedActivity
        val win = activity?.window
        val live = win?.callback
        // Assigning the original back while another wrapper sits on top would drop that wrapper
        // from the chain. In that case the chain is left as it is.
        if (win != null && live === installedWrapper) {
            win.callback = originalWindowCallback
            Log.i("WakoPlayerKey", "Window.Callback wrapper removed (was top)")
        } else {
            Log.w("WakoPlayerKey", "Window.Callback wrapper NOT removed — another wrapper was installed on top. Leaving ours in place; isAttachedToWindow guard prevents stale handling.")
        }
        // The fields are cleared in both branches, so a later attach installs a new wrapper around
        // whatever callback is current then.
        originalWindowCallback = null
        installedActivity = null
        installedWrapper = null
        windowKeyListenerInstalled = false
    }

    /**
     * Registers a DefaultLifecycleObserver on the host activity (if it implements
     * LifecycleOwner). It logs pause/resume and pauses playback when the activity
     * stops, reporting onPipClose if PiP was active. Unregistered in onDetachedFromWindow.
     */
    private fun registerActivityStopObserver() {
        // Registers at most once until unregisterActivityStopObserver clears the field.
        if (activityStopObserver != null) return
        // Activities that are not a LifecycleOwner get no observer, so playback is not paused on
        // stop.
        val activity = findActivity() as? LifecycleOwner ?: return
        val observer = object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                Log.i("WakoPlayerPiP", "[lifecycle] onPause inPip=${findActivity()?.isInPictureInPictureMode} isPlaying=$isPlaying pipActiveOrEntering=$pipActiveOrEntering")
            }
            override fun onResume(owner: LifecycleOwner) {
                Log.i("WakoPlayerPiP", "[lifecycle] onResume inPip=${findActivity()?.isInPictureInPictureMode} isPlaying=$isPlaying")
            }
            override fun onStop(owner: LifecycleOwner) {
                val act = findActivity()
                val finishing = act?.isFinishing == true
                // PiP counts as active if either the activity reports it or it was last reported
                // to JS.
                val wasInPip = (act?.isInPictureInPictureMode == true) || lastReportedPipMode
                Log.i("WakoPlayerPiP", "[lifecycle] onStop inPip=${act?.isInPictureInPictureMode} finishing=$finishing wasInPip=$wasInPip isPlaying=$isPlaying -> pause")
                // Playback pauses on every stop, PiP or not; JS hears onPipClose only in the PiP
                // case.
                backend?.pause()
                if (wasInPip) {
                    Log.i("WakoPlayerPiP", "[lifecycle] onStop -> onPipClose (PiP dismissed)")
                    onPipClose(emptyMap())
                }
            }
        }
        // The lifecycle is kept so removal targets the same object even if findActivity later
        // resolves a different activity.
        activity.lifecycle.addObserver(observer)
        activityStopObserver = observer
        activityStopLifecycle = activity.lifecycle
    }

    private fun unregisterActivityStopObserver() {
        val observer = activityStopObserver ?: return
        activityStopLifecycle?.removeObserver(observer)
        activityStopLifecycle = null
        activityStopObserver = null
    }

    /**
     * Turns off PiP auto-enter on the host activity when this view detaches.
     * Skipped below Android 12 and on devices without the PiP feature.
     */
    private fun disableAutoEnterPip() {
        // The auto-enter setting needs Android 12+, the same gate updateAutoEnterPipParams uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val act = findActivity() ?: return
        val pm = act.packageManager ?: return
        if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        try {
            val params = PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
            act.setPictureInPictureParams(params)
            Log.i("WakoPlayerPiP", "[autoParams] disabled (view detached)")
        } catch (e: Exception) {
            Log.w("WakoPlayerPiP", "disableAutoEnterPip failed", e)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The stop observer and key interceptor are set up on every attach; both guard against
        // double installation.
        registerActivityStopObserver()
        // Cache WindowInsetsController, hide the navigation bar and apply any pending status bar state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The controller can be null; then nothing is cached and status bar changes stay
            // pending.
            windowInsetsController?.let { ctrl ->
                cachedInsetsController = ctrl
                ctrl.hide(WindowInsets.Type.navigationBars())
                // Hidden bars can be brought back briefly with a swipe.
                ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                pendingStatusBarHidden?.let { applyStatusBarHidden(ctrl, it) }
            }
        }
        // Passive instances never install the window-level key interceptor. See setPassive().
        if (!passive) installWindowKeyInterceptor()
        // Refreshes PiP params, which may turn auto-enter off if no backend is playing yet.
        updateAutoEnterPipParams()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes are one of the points where PiP entry or exit is detected.
        reportPipModeIfChanged()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // PiP auto-enter is turned off first, before the observer and backend are released.
        disableAutoEnterPip()
        unregisterActivityStopObserver()
        uninstallWindowKeyInterceptor()
        // Clearing the controller stops setStatusBarHidden from touching a window this view has
        // left; values are still stored as pending.
        cachedInsetsController = null
        val rctx = appContext.reactContext as? ReactContext
        rctx?.removeLifecycleEventListener(lifecycleEventListener)
        // Releasing the backend lets a later attach and posted setter build a new one.
        releaseBackend()
    }

    private fun ensureBackend() {
        if (backendInitialized) return
        // MPV is used only when requested and its library is available; otherwise ExoPlayer.
        val useMpvResolved = useMpv && MPVLib.isAvailable()
        // Set the flag first so nested ensureBackend() calls are no-ops.
        backendInitialized = true
        Log.i("WakoPlayerChain", "[backend] ensureBackend → ${if (useMpvResolved) "MPV" else "ExoPlayer"} (useMpv=$useMpv, smartMode=$smartMode, mpvAvailable=${MPVLib.isAvailable()})")
        val newBackend: PlayerControls = if (useMpvResolved) {
            Log.i("WakoPlayer", "Using mpv backend")
            MpvBackend(context)
        } else {
            Log.i("WakoPlayer", "Using ExoPlayer backend (useMpv=$useMpv, mpvAvailable=${MPVLib.isAvailable()})")
            ExoPlayerBackend(context)
        }
        backend = newBackend
        if (debugMode) Toast.makeText(context, if (useMpvResolved) "mpv" else "ExoPlayer", Toast.LENGTH_SHORT).show()
        // Propagate per-backend properties now that a backend exists
        backend?.setPassthroughEnabled(audioPassthrough)
        backend?.setVolume(volumeBoost)
        backend?.setPreserveAssStyling(preserveAssStyling)
        backend?.setHwdec(mpvHwDecMode)
        backend?.setTunneledPlayback(tunneledPlayback)
        backend?.setAutoFrameRate(autoFrameRateMatching)
        backend?.setDecoderPriority(decoderPriority)
        backend?.setNetworkTimeout(sourceTimeoutSec)
        backend?.setAutoSwitchToMpvForAss(autoSwitchToMpvForAss)
        backend?.setPreferredAudioLanguages(preferredAudioLanguages)
        backend?.setPreferredSubtitleLanguages(preferredSubtitleLanguages)
        // Title, metadata, start position and URL are not applied here. The posted setter that
        // called ensureBackend applies its own value right after.
        backend?.attachView(this, backendListener)
    }

    private fun releaseBackend() {
        // Releasing the backend resets the init flag. useMpv is left unchanged, so the next
        // ensureBackend picks the backend type again from its current value.
        backend?.release()
        backend = null
        backendInitialized = false
        // Removes child views the backend added for rendering.
        removeAllViews() // Clear any leftover rendering views
    }

    fun togglePlayPause() {
        // Debounce: ignore toggles within 300 ms of the previous one.
        val now = System.currentTimeMillis()
        // A toggle at 1000 ms followed by one at 1200 ms is ignored (200 < 300). A third at 1350
        // ms is accepted (350 since the last accepted one).
        if (now - lastToggleTime < 300L) return
        lastToggleTime = now
        backend?.togglePlayPause()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Each focus gain re-hides the navigation bar and reapplies any pending status bar state.
        if (hasWindowFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cachedInsetsController?.let { ctrl ->
                ctrl.hide(WindowInsets.Type.navigationBars())
                ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                pendingStatusBarHidden?.let { applyStatusBarHidden(ctrl, it) }
            }
        }
        // Focus gain is another point where PiP entry or exit is detected.
        if (hasWindowFocus) reportPipModeIfChanged()
    }

    /**
     * Single chokepoint for reflecting `activity.isInPictureInPictureMode` back to JS.
     * Called from onConfigurationChanged, onHostResume and onWindowFocusChanged.
     */
    private fun reportPipModeIfChanged() {
        val act = findActivity() ?: return
        val isInPip = act.isInPictureInPictureMode
        // Reports only changes, so repeated calls from the three callers send one event per
        // transition.
        if (isInPip == lastReportedPipMode) return
        Log.i("WakoPlayerPiP", "[pipMode] $lastReportedPipMode -> $isInPip (isPlaying=${isPlaying} wasPlayingBeforeHostPause=${wasPlayingBeforeHostPause})")
        lastReportedPipMode = isInPip
        // Leaving PiP clears the pending flag, so the next host pause pauses the backend again.
        pipActiveOrEntering = isInPip
        backend?.setPipActive(isInPip)

        // Resume playback on entering PiP if it was playing before the host paused.
        if (isInPip && wasPlayingBeforeHostPause) {
            // Cleared so a later PiP entry does not resume again without a new host pause.
            wasPlayingBeforeHostPause = false
            backend?.resumeSession()
        }

        // JS is told only after the backend state and any resume are updated.
        onPipModeChanged(mapOf("isInPipMode" to isInPip))
    }

    private fun applySubtitleStyle() {
        // Once set, every later switch to MPV replays the full saved subtitle style.
        subtitleStyleSet = true
        backend?.setSubtitleStyle(savedSubtitleFontScale, savedSubtitleColor, savedSubtitleOutline, savedSubtitleBackground)
    }

    private fun applyStatusBarHidden(controller: WindowInsetsController, hidden: Boolean) {
        Log.d("WakoPlayer", "applyStatusBarHidden: hidden=$hidden")
        // Only the status bar is touched; navigation bar hiding is done separately in attach and
        // focus handling.
        if (hidden) controller.hide(WindowInsets.Type.statusBars()) else controller.show(WindowInsets.Type.statusBars())
    }

    private fun switchToMpvBackend(reason: String) {
        // Without a saved URL there is nothing to reload, so no switch and no event happen.
        val url = savedUrl ?: return
        Log.i("WakoPlayerChain", "[switch] 🔁 ExoPlayer → MPV ($reason)")
        // JS learns of the switch before the old backend is released.
        onBackendAutoSwitched(mapOf("backend" to "mpv", "reason" to reason))

        // Resume from the current position if past the first second, else from the saved start position
        val pos = backend?.position ?: 0.0
        // A position of 42.0 resumes at 42.0. A position of 0.5 falls back to savedStartPosition,
        // which may still be -1.0.
        val resumePos = if (pos > 1.0) pos else savedStartPosition
        Log.i("WakoPlayerChain", "[switch] resume at pos=$resumePos hwdec=$mpvHwDecMode")

        // The backend swap runs on a later main-loop pass.
        post {
            // If the view detached in the meantime, onDetachedFromWindow has already released the
            // old backend, so nothing is built.
            if (!isAttachedToWindow) return@post
            releaseBackend()

            // Setting this keeps later rebuilds on MPV; ensureBackend still checks library
            // availability.
            useMpv = true
            backend = MpvBackend(context)
            // Marked initialized at once, so posted setters running before the attach pass update
            // this backend instead of building another through ensureBackend.
            backendInitialized = true
            backend?.setPassthroughEnabled(audioPassthrough)
            backend?.setVolume(volumeBoost)
            backend?.setPreserveAssStyling(preserveAssStyling)
            backend?.setHwdec(mpvHwDecMode)
            backend?.setTunneledPlayback(tunneledPlayback)
            backend?.setAutoFrameRate(autoFrameRateMatching)
            backend?.setDecoderPriority(decoderPriority)
            backend?.setNetworkTimeout(sourceTimeoutSec)
            backend?.setAutoSwitchToMpvForAss(autoSwitchToMpvForAss)
            backend?.setPreferredAudioLanguages(preferredAudioLanguages)
            backend?.setPreferredSubtitleLanguages(preferredSubtitleLanguages)

            // Attach and load on the next main-loop pass.
            post {
                // A detach between the two passes leaves an unattached MPV backend; it is released
                // here.
                if (!isAttachedToWindow) {
                    releaseBackend()
                    return@post
                }
                backend?.attachView(this, backendListener)
                // An empty title is sent when none was ever set.
                backend?.setTitle(savedTitle ?: "")
                backend?.setMediaMetadata(savedMediaMetadata)
                backend?.setResizeMode(savedResizeMode)
                if (subtitleStyleSet) applySubtitleStyle()
                // An explicit resume position wins over the percentage. The percentage applies
                // only when no positive position exists.
                if (resumePos > 0.0) {
                    backend?.setStartPosition(resumePos)
                } else if (savedStartPositionPercent > 0.0) {
                    backend?.setStartPercent(savedStartPositionPercent)
                }
                // The saved URL is loaded last, after every setting and start point is in place.
                backend?.loadFile(url)
            }
        }
    }

    /** Finds the host Activity: the React context's current activity first, then
     *  up to ten levels of the view context's wrapper chain. */
    private fun findActivity(): Activity? {
        (appContext.reactContext as? ReactContext)?.currentActivity?.let { return it }
        var ctx: Context? = context
        var i = 0
        // Stops at the first context that is not a ContextWrapper, or after ten unwraps, and then
        // returns null.
        while (ctx is ContextWrapper && i < 10) {
            if (ctx is Activity) return ctx
            ctx = ctx.baseContext
            i++
        }
        return null
    }
}
