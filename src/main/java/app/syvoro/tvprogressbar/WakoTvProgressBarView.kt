/*
 * Shows a focusable seek bar with chapter ticks for D-pad remotes and reports scrubbing to
 * JavaScript through event dispatchers. A quick left/right press moves by stepMs, and that session
 * ends after a 1000 ms idle timer. A repeating key starts a frame loop that moves a float position
 * until key-up or until 300 ms pass without a keydown. Public setters update range, buffer and
 * position, but positions are held back while isScrubbing is true.
 */
package app.syvoro.tvprogressbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Custom TV remote-stable progress bar for Wako.
 *
 * Uses Choreographer.postFrameCallback for vsync-aligned position ticks while a
 * D-pad key is held. Speed is computed per-frame from elapsed hold duration,
 * independent of key-repeat timing.
 */
class WakoTvProgressBarView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /**
   * Payloads are maps: positionMs for value and seek events, focused for focus, and empty for seek
   * start and press.
   */
  private val onValueChange by EventDispatcher()
  private val onSeekStart by EventDispatcher()
  private val onSeekComplete by EventDispatcher()
  private val onFocusChange by EventDispatcher()
  private val onPress by EventDispatcher()

  private val seekBar: SeekBar
  private val chapterOverlay: ChapterOverlayView

  private var durationMs = 0
  private var bufferedMsValue = 0
  /**
   * Last position from setPositionMs, stored even while scrubbing but applied only by
   * applyPositionMs when no scrub is active.
   */
  private var pendingPositionMs = 0
  private var stepMs = 15_000
  private var chapterTimesMs: IntArray = intArrayOf()
  private var chapterColor = Color.argb(220, 0, 0, 0)
  private var hasInitialPosition = false

  // Scrubbing state
  private var isScrubbing = false
  /**
   * True only around programmatic progress writes, so onProgressChanged adds no second
   * onValueChange to the ones that the frame loop and emitTapStep send themselves.
   */
  private var suppressJsEcho = false

  // Hold-acceleration state
  private var holdStartTimeMs = 0L
  /**
   * Holds -1 for left, 1 for right and 0 when no hold runs; the frame callback stops reposting
   * itself once this is 0.
   */
  private var holdDirection = 0
  /**
   * Float accumulator seeded from the seek bar in startHold; the bar gets its truncated integer
   * value each frame.
   */
  private var holdPositionMs = 0f  // sub-millisecond precision during hold
  private var lastFrameTimeMs = 0L
  private val choreographer = Choreographer.getInstance()

  // Commit timers (stop scrubbing after delay)
  private val commitHandler = Handler(Looper.getMainLooper())
  /**
   * Reposted on every left/right keydown, so it fires only 300 ms after the last keydown or
   * repeat, ending any hold and emitting onSeekComplete if scrubbing.
   */
  private val commitRunnable = Runnable {
    stopHold(commitChanges = true)
  }
  /**
   * Each tap reposts this 1000 ms timer, so a run of taps yields one onSeekComplete with the final
   * progress.
   */
  private val tapCommitRunnable = Runnable {
    if (isScrubbing) {
      isScrubbing = false
      onSeekComplete(mapOf("positionMs" to seekBar.progress))
    }
  }

  /**
   * Per-frame callback: computes velocity from hold duration and applies position change.
   *
   * Velocity is derived from the actual elapsed hold time, in tiers of
   * 60 → 250 → 600 → max(1000, 10% of duration).
   */
  private val frameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      if (holdDirection == 0) return // stopped

      // Uses the wall clock rather than frameTimeNanos; the first frame after startHold, when
      // lastFrameTimeMs is 0, assumes 16 ms.
      val now = System.currentTimeMillis()
      val dtMs = if (lastFrameTimeMs == 0L) 16L else (now - lastFrameTimeMs)
      lastFrameTimeMs = now

      val holdDurationMs = now - holdStartTimeMs
      val velocityPerSec = computeVelocityPerSec(holdDurationMs, durationMs)
      // Speed times milliseconds gives milliseconds of position, so speed is media seconds per
      // real second: 250 over a 16 ms frame moves 4000 ms.
      val deltaMs = velocityPerSec * dtMs.toFloat()

      holdPositionMs = (holdPositionMs + holdDirection * deltaMs).coerceIn(
        0f,
        seekBar.max.toFloat()
      )

      val posMs = holdPositionMs.toInt()
      if (seekBar.progress != posMs) {
        suppressJsEcho = true
        seekBar.progress = posMs
        suppressJsEcho = false
        onValueChange(mapOf("positionMs" to posMs))
      }

      choreographer.postFrameCallback(this)
    }
  }

  override fun onDetachedFromWindow() {
    holdDirection = 0
    isScrubbing = false
    choreographer.removeFrameCallback(frameCallback)
    commitHandler.removeCallbacks(commitRunnable)
    commitHandler.removeCallbacks(tapCommitRunnable)
    super.onDetachedFromWindow()
  }

  init {
    seekBar = SeekBar(context).apply {
      isFocusable = true
      isFocusableInTouchMode = true
      max = 0
      progress = 0
      secondaryProgress = 0
      val h = (8 * resources.displayMetrics.density).toInt()
      maxHeight = h
      minimumHeight = h
      splitTrack = false
      setPadding(0, 0, 0, 0)

      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
          if (fromUser && !suppressJsEcho) {
            onValueChange(mapOf("positionMs" to progress))
          }
        }

        override fun onStartTrackingTouch(bar: SeekBar?) {
          onSeekStart(emptyMap<String, Any>())
        }

        override fun onStopTrackingTouch(bar: SeekBar?) {
          val progress = bar?.progress ?: 0
          onSeekComplete(mapOf("positionMs" to progress))
        }
      })

      setOnFocusChangeListener { _, hasFocus ->
        onFocusChange(mapOf("focused" to hasFocus))
      }
    }

    chapterOverlay = ChapterOverlayView(context).apply {
      isClickable = false
      isFocusable = false
    }

    clipChildren = false
    clipToPadding = false

    val seekParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER_VERTICAL }
    addView(seekBar, seekParams)
    addView(
      chapterOverlay,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    )

    // Handled keys return true for both down and up, so left/right never move focus off the bar.
    seekBar.setOnKeyListener { _, keyCode, event ->
      when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
          when (event.action) {
            KeyEvent.ACTION_DOWN -> {
              // Start hold acceleration once the key starts repeating
              if (event.repeatCount >= 1 && holdDirection != -1) {
                startHold(-1)
              }
              // Schedule commit timer on every keydown (resets on each repeat)
              commitHandler.removeCallbacks(commitRunnable)
              commitHandler.postDelayed(commitRunnable, 300)
              true
            }

            KeyEvent.ACTION_UP -> {
              if (holdDirection != 0) {
                stopHold(commitChanges = true)
              } else {
                emitTapStep(-1)
              }
              true
            }

            else -> false
          }
        }

        KeyEvent.KEYCODE_DPAD_RIGHT -> {
          when (event.action) {
            KeyEvent.ACTION_DOWN -> {
              if (event.repeatCount >= 1 && holdDirection != 1) {
                startHold(1)
              }
              commitHandler.removeCallbacks(commitRunnable)
              commitHandler.postDelayed(commitRunnable, 300)
              true
            }

            KeyEvent.ACTION_UP -> {
              if (holdDirection != 0) {
                stopHold(commitChanges = true)
              } else {
                emitTapStep(1)
              }
              true
            }

            else -> false
          }
        }

        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER -> {
          // onPress fires once per physical press; repeats and key-up are consumed silently.
          if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            onPress(emptyMap<String, Any>())
          }
          true
        }

        else -> false
      }
    }
  }

  /**
   * Velocity tiers based on continuous hold duration.
   */
  private fun computeVelocityPerSec(holdDurationMs: Long, totalDurationMs: Int): Float {
    // Example: after 7 s on a 2-hour item, 10% of 7200 s is 720, so the 1000 floor applies; the
    // 10% tier wins only for items over 10000 s.
    val seconds = holdDurationMs / 1000f
    val durationSec = totalDurationMs / 1000f
    return when {
      seconds < 1f -> 60f                             // first second: slow, precise
      seconds < 3f -> 250f                             // 1-3s: comfortable scrub
      seconds < 6f -> 600f                             // 3-6s: fast forward
      else -> maxOf(1000f, durationSec * 0.1f)          // >6s: ~10% of total per sec
    }
  }

  // --- Tap step (short press) ---

  private fun emitTapStep(direction: Int) {
    // Clamped to the bar's range: from 5000 with a 15000 step, left gives 0.
    val newPosition = (seekBar.progress + direction * stepMs).coerceIn(
      0,
      seekBar.max
    )

    if (!isScrubbing) {
      isScrubbing = true
      onSeekStart(emptyMap<String, Any>())
    }

    if (newPosition != seekBar.progress) {
      suppressJsEcho = true
      seekBar.progress = newPosition
      suppressJsEcho = false
    }
    onValueChange(mapOf("positionMs" to seekBar.progress))

    // Cancels the keydown commit timer, so a tap session is ended only by the 1000 ms tap timer.
    commitHandler.removeCallbacks(tapCommitRunnable)
    commitHandler.removeCallbacks(commitRunnable)
    commitHandler.postDelayed(tapCommitRunnable, 1000)
  }

  // --- Hold acceleration ---

  private fun startHold(direction: Int) {
    // A repeat call with the same direction is ignored; a new direction resets the hold clock and
    // reseeds holdPositionMs from the current progress.
    if (holdDirection == direction) return
    holdDirection = direction
    holdStartTimeMs = System.currentTimeMillis()
    lastFrameTimeMs = 0L  // will be set on first doFrame
    holdPositionMs = seekBar.progress.toFloat()

    if (!isScrubbing) {
      isScrubbing = true
      onSeekStart(emptyMap<String, Any>())
    }

    // Clearing both timers lets a preceding tap session run into the hold with no onSeekComplete
    // between them.
    commitHandler.removeCallbacks(tapCommitRunnable)
    commitHandler.removeCallbacks(commitRunnable)

    // Kick off the frame loop
    choreographer.removeFrameCallback(frameCallback)
    choreographer.postFrameCallback(frameCallback)
  }

  private fun stopHold(commitChanges: Boolean) {
    // Does nothing when neither a hold nor a scrub is active, so later timer or key-up calls emit
    // nothing.
    if (holdDirection == 0 && !isScrubbing) return
    holdDirection = 0
    choreographer.removeFrameCallback(frameCallback)
    commitHandler.removeCallbacks(commitRunnable)
    commitHandler.removeCallbacks(tapCommitRunnable)

    // isScrubbing is cleared on both paths; onSeekComplete goes out only when commitChanges is
    // true.
    if (commitChanges && isScrubbing) {
      isScrubbing = false
      onSeekComplete(mapOf("positionMs" to seekBar.progress))
    } else {
      isScrubbing = false
    }
  }

  // --- Imperative setters ---

  fun setDurationMs(value: Int) {
    if (durationMs == value) return
    durationMs = value
    // Floored at 1, so a duration of 0 still gives a nonzero range; position and buffer are then
    // re-clamped to the new max.
    seekBar.max = value.coerceAtLeast(1)
    applyPositionMs()
    seekBar.secondaryProgress = bufferedMsValue.coerceIn(0, seekBar.max)
  }

  fun setPositionMs(value: Int) {
    pendingPositionMs = value
    // While scrubbing, the value is only stored; the next setPositionMs or setDurationMs call
    // after the scrub applies it.
    applyPositionMs()
  }

  fun setBufferedMs(value: Int) {
    // Kept unclamped so setDurationMs can re-clamp it when the range changes.
    bufferedMsValue = value
    val clamped = bufferedMsValue.coerceIn(0, seekBar.max)
    if (seekBar.secondaryProgress != clamped) {
      seekBar.secondaryProgress = clamped
    }
  }

  fun setStepMs(value: Int) {
    stepMs = value.coerceAtLeast(100)
  }

  fun setChapters(timesMs: IntArray) {
    chapterTimesMs = timesMs
    chapterOverlay.invalidate()
  }

  fun setAccentColor(hex: String) {
    val argb = try {
      Color.parseColor(hex)
    } catch (throwable: Throwable) {
      Color.parseColor("#FF6B00")
    }

    seekBar.progressTintList = ColorStateList.valueOf(argb)
    seekBar.thumbTintList = ColorStateList(
      arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
      intArrayOf(argb, Color.TRANSPARENT)
    )
    seekBar.secondaryProgressTintList = ColorStateList.valueOf(0x99FFFFFF.toInt())
    seekBar.progressBackgroundTintList = ColorStateList.valueOf(0x55FFFFFF)
  }

  fun requestBarFocus() {
    seekBar.requestFocus()
  }

  // Only apply pending position when not scrubbing.
  private fun applyPositionMs() {
    // Positions from JS are skipped while scrubbing, so they cannot pull the bar away during a
    // scrub.
    if (isScrubbing) return
    val clamped = pendingPositionMs.coerceIn(0, seekBar.max)
    if (seekBar.progress != clamped) {
      // Suppress echo during programmatic progress changes.
      suppressJsEcho = true
      // Until a nonzero position has been applied, writes use setProgress(clamped, false); a run
      // of zero positions keeps this path.
      if (!hasInitialPosition) {
        seekBar.setProgress(clamped, false)
        if (clamped > 0) {
          hasInitialPosition = true
        }
      } else {
        seekBar.progress = clamped
      }
      suppressJsEcho = false
    }
  }

  // --- Chapter overlay ---

  private inner class ChapterOverlayView(context: Context) : View(context) {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = chapterColor
      strokeWidth = 2f
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      if (chapterTimesMs.isEmpty()) return
      if (seekBar.max <= 0) return

      val trackLeft = seekBar.paddingLeft.toFloat()
      val trackRight = (seekBar.width - seekBar.paddingRight).toFloat()
      val trackWidth = trackRight - trackLeft
      if (trackWidth <= 0f) return

      // Vertical center of the seek bar, taken from its top and bottom in the parent's
      // coordinates; each tick extends 8 px above and below it.
      val cy = (seekBar.top.toFloat() + seekBar.bottom.toFloat()) / 2f
      val halfH = 8f
      linePaint.color = chapterColor

      for (timeMs in chapterTimesMs) {
        if (timeMs <= 0 || timeMs >= seekBar.max) continue
        // Linear map from time to track: with max 100000, a time of 25000 and a 400 px track, the
        // tick lands 100 px from the left padding.
        val x = trackLeft + (timeMs.toFloat() / seekBar.max.toFloat()) * trackWidth
        canvas.drawLine(x, cy - halfH, x, cy + halfH, linePaint)
      }
    }
  }
}
