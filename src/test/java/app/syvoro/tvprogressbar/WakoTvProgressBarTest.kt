/*
 * Drives a mounted WakoTvProgressBar through a StepPlayer with JSON steps: mount, key presses,
 * prop updates, waits and module calls. Every event the app context emits is recorded into events
 * as a name and payload pair. mount runs before each test and builds an 800 by 60 bar with a
 * ten-minute duration, a position of two minutes and a 10-second step. bar looks the view up by
 * tag 1 each time it is read.
 */
package app.syvoro.tvprogressbar

import expo.modules.kotlin.AppContext
import host.StepPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakoTvProgressBarTest {
  private lateinit var player: StepPlayer
  private val events = mutableListOf<Pair<String, Any?>>()

  @Before
  fun mount() {
    player = StepPlayer(PrintStream(ByteArrayOutputStream()))
    player.appContext.eventListener = AppContext.EventListener { _, name, payload -> events += name to payload }
    step("""{"mount": "WakoTvProgressBar", "width": 800, "height": 60, "props": {"durationMs": 600000,
      "positionMs": 120000, "bufferedMs": 200000, "stepMs": 10000, "chapterTimesMs": [60000, 300000]}}""")
  }

  private fun step(json: String) = player.step(JSONObject(json))
  private fun at(positionMs: Int) = mapOf("positionMs" to positionMs)
  private val bar get() = player.appContext.findView<WakoTvProgressBarView>(1)!!

  @Test
  fun tapsHoldAndEnterMoveThePositionAndSendTheirEvents() {
    bar.requestBarFocus()
    // Focusing the bar can itself send onFocusChange, as the second test shows, so events is
    // cleared to start the trace at the first key.
    events.clear()
    step("""{"key": "DPAD_RIGHT"}""")
    step("""{"update": 1, "props": {"positionMs": 400000}}""") // ignored while the user scrubs
    step("""{"key": "DPAD_LEFT"}""")
    // Waiting past a second ends the scrub. The expected trace is 120000 + 10000 = 130000 on
    // right, back to 120000 on left, then onSeekComplete at 120000, with the 400000 update never
    // reported.
    step("""{"wait": 1100}""")
    assertEquals(
      listOf("onSeekStart" to emptyMap<String, Any>(), "onValueChange" to at(130000),
        "onValueChange" to at(120000), "onSeekComplete" to at(120000)),
      events,
    )

    events.clear()
    step("""{"key": "DPAD_RIGHT", "repeat": 30, "paced": true}""")
    val values = events.drop(1).dropLast(1).map { (name, payload) ->
      assertEquals("onValueChange", name)
      (payload as Map<*, *>)["positionMs"] as Int
    }
    assertEquals("onSeekStart", events.first().first)
    assertEquals("onSeekComplete" to at(values.last()), events.last())
    assertEquals(values.sorted(), values)
    // Held for 1.5 s or more: the first second alone moves about 60,000, the faster tiers after it more.
    assertTrue("moved ${values.last() - 120000}", values.last() - 120000 > 150000)

    events.clear()
    // With stepMs at 0, the left press below moves only 100 ms, from 50000 to 49900, as the
    // expected onValueChange shows.
    step("""{"update": 1, "props": {"stepMs": 0, "positionMs": 50000}}""")
    step("""{"key": "ENTER"}""")
    step("""{"key": "DPAD_LEFT"}""")
    assertEquals(
      listOf("onPress" to emptyMap<String, Any>(), "onSeekStart" to emptyMap<String, Any>(), "onValueChange" to at(49900)),
      events,
    )
  }

  @Test
  fun requestFocusFocusesTheBarByItsTag() {
    assertEquals(mapOf("result" to null), player.call("WakoTvProgressBar", "requestFocus", listOf(1.0)))
    assertTrue(bar.getChildAt(0).isFocused)
    assertEquals(listOf("onFocusChange" to mapOf("focused" to true)), events)
  }
}
