package app.player

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import app.syvoro.wakoplayer.WakoPlayerView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

public class WakoPlayerModule : Module() {
    // The decor background from before the player painted it black, put back on leaving.
    private var savedBackground: Drawable? = null

    // The status bar state JavaScript asked for last; reapplied after entering hides all bars.
    private var statusBarHidden = false

    public override fun definition(): ModuleDefinitionData {
        return ModuleDefinition {
            Name("WakoPlayer")

            // Player commands, each on the player found by its view tag. A tag with no matching
            // player gives null, so the call does nothing instead of failing.
            AsyncFunction("play") { viewTag: Int ->
                appContext.findView<WakoPlayerView>(viewTag)?.play()
            }
            AsyncFunction("pause") { viewTag: Int ->
                appContext.findView<WakoPlayerView>(viewTag)?.pause()
            }
            AsyncFunction("togglePlayPause") { viewTag: Int ->
                appContext.findView<WakoPlayerView>(viewTag)?.togglePlayPause()
            }
            AsyncFunction("seekTo") { viewTag: Int, positionSeconds: Double ->
                appContext.findView<WakoPlayerView>(viewTag)?.seekTo(positionSeconds)
            }
            AsyncFunction("setPlaybackSpeed") { viewTag: Int, speed: Float ->
                appContext.findView<WakoPlayerView>(viewTag)?.setPlaybackSpeed(speed)
            }
            AsyncFunction("enterPictureInPicture") { viewTag: Int ->
                appContext.findView<WakoPlayerView>(viewTag)?.enterPictureInPicture()
            }

            Function("setPerfTraceEnabled") { enabled: Boolean ->
                FlagActionInvoker(arrayOf<Any?>(enabled))
            }

            // Entering the player paints the window black and hides the bars; leaving restores
            // both. The window is only touched on the UI thread.
            Function("setFullscreen") { fullscreen: Boolean ->
                val activity = appContext.currentActivity ?: return@Function
                val module = this@WakoPlayerModule
                activity.runOnUiThread(
                    if (fullscreen) DecorBlackBackgroundTask(activity, module)
                    else DecorBackgroundRestoreTask(activity, module)
                )
            }

            Function("setStatusBarHidden") { hidden: Boolean ->
                statusBarHidden = hidden
                val activity = appContext.currentActivity ?: return@Function
                activity.runOnUiThread(StatusBarVisibilityTask(this@WakoPlayerModule, activity, hidden))
            }

            View(WakoPlayerView::class) {
                // These names are the events JavaScript listeners can receive.
                Events(
                    "onReady", "onProgress", "onEnd", "onError", "onHardwareKeyPress",
                    "onPlayPauseChanged", "onBackendAutoSwitched", "onBufferingChange",
                    "onTracksRefresh", "onRenderedFirstFrame", "onPipModeChanged", "onPipClose",
                )

                // Prop names are the JavaScript keys. Each setter hands the value to the view.
                Prop("videoUrl", VideoUrlSetter)
                Prop("videoTitle", VideoTitleSetter)
                Prop("mediaMetadata", MediaMetadataSetter)
                Prop("startPosition", StartPositionSetter)
                Prop("startPositionPercent", StartPositionPercentSetter)
                Prop("audioTrack", AudioTrackSetter)
                Prop("subtitleTrack", SubtitleTrackSetter)
                Prop("audioUri", AudioUriSetter)
                Prop("externalSubtitle", ExternalSubtitleSetter)
                Prop("useMpv", UseMpvSetter)
                Prop("smartMode", smartModeSetter)
                Prop("debugMode", DebugModeSetter)
                Prop("passive", PassiveSetter)
                Prop("inputLocked", inputLockedSetter)
                Prop("resizeMode", resizeModeSetter)
                Prop("subtitleColor", SubtitleColorSetter)
                Prop("subtitleBackground", SubtitleBackgroundSetter)
                Prop("subtitleFontScale", SubtitleFontScaleSetter)
                Prop("subtitleOutline", SubtitleOutlineSetter)
                Prop("preferredAudioLanguages", PreferredAudioLanguagesSetter)
                Prop("preferredSubtitleLanguages", PreferredSubtitleLanguagesSetter)
                Prop("audioPassthrough", audioPassthroughSetter)
                Prop("volumeBoost", volumeBoostSetter)
                Prop("tunneledPlayback", tunneledPlaybackSetter)
                Prop("decoderPriority", decoderPrioritySetter)
                Prop("sourceTimeoutSec", sourceTimeoutSetter)
                Prop("mpvHwDecMode", mpvHwDecModeSetter)
                Prop("autoFrameRateMatching", autoFrameRateMatchingSetter)
                Prop("autoSwitchToMpvForAss", AutoSwitchMpvForAssSetter)
                Prop("preserveAssStyling", preserveAssStylingSetter)
                Prop("statusBarHidden", statusBarHiddenSetter)
                Prop("autoEnterPip", autoEnterPipSetter)
            }
        }
    }

    // What the window tasks read and call.
    companion object {
        @JvmStatic
        fun setSavedBackground(module: WakoPlayerModule, drawable: Drawable?) {
            module.savedBackground = drawable
        }

        @JvmStatic
        fun getSavedBackground(module: WakoPlayerModule): Drawable? = module.savedBackground

        // Status and navigation bars; a swipe shows them for a moment, as in the player view.
        @JvmStatic
        fun hideBarsOn(module: WakoPlayerModule, view: View?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            view?.windowInsetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        @JvmStatic
        fun showAllBars(module: WakoPlayerModule) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            module.appContext.currentActivity?.window?.decorView?.windowInsetsController
                ?.show(WindowInsets.Type.systemBars())
        }

        @JvmStatic
        fun applyStatusBarHiddenState(module: WakoPlayerModule) {
            val activity = module.appContext.currentActivity ?: return
            StatusBarVisibilityTask(module, activity, module.statusBarHidden).run()
        }

        // The player views in the activity's window; null when there is none.
        @JvmStatic
        fun getAttachedViews(module: WakoPlayerModule): List<View>? {
            val found = mutableListOf<View>()
            fun collect(view: View) {
                if (view is WakoPlayerView && view.isAttachedToWindow) found.add(view)
                if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
            module.appContext.currentActivity?.window?.decorView?.let { collect(it) }
            return found.ifEmpty { null }
        }
    }
}
