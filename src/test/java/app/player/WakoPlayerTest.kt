package app.player

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Display
import android.view.WindowInsets
import expo.modules.kotlin.AppContext
import host.StepPlayer
import `is`.xyz.mpv.MPVLib
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

/** The player module and view as JavaScript drives them, against files served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WakoPlayerTest {
  private val server = MockWebServer()
  private lateinit var host: StepPlayer
  /**
   * Copy-on-write, so the listener can add entries from any thread while await scans and removes
   * them.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  @Before
  fun setUp() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/tone.wav" -> MockResponse().setBody(Buffer().write(wav(seconds = 3)))
        // Bytes no extractor recognises: ExoPlayer's "container unsupported", a codec error to the backend.
        "/noise.bin" -> MockResponse().setBody(Buffer().write(ByteArray(20_000) { (it * 7919 % 251).toByte() }))
        else -> MockResponse().setResponseCode(404)
      }
    }
    // Port 0 takes a free port, which url() puts in every address.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    // The host's printed output goes to a buffer nobody reads.
    host = StepPlayer(PrintStream(ByteArrayOutputStream()))
    // Set before anything is mounted, so no event from a view is missed.
    host.appContext.eventListener = AppContext.EventListener { _, name, payload -> events.add(name to payload) }
  }

  @After
  fun tearDown() {
    host.play("[]") // the activity ends, releasing the players and the mpv core
    server.shutdown()
  }

  @Test
  fun mountedPlayerLoadsTheFileOnExoPlayerAndPlaysToItsEnd() {
    mount("""{"videoUrl": "${url("/tone.wav")}", "videoTitle": "Tone"}""")
    // The 3-second WAV reports a duration of 3.0 and one audio track, audio_0.
    val ready = await("onReady")
    assertEquals(3.0, ready["duration"])
    assertEquals("exoplayer", ready["backend"])
    assertEquals(listOf("audio_0"), (ready["audioTracks"] as List<*>).map { (it as Map<*, *>)["id"] })
    await("onProgress")
    await("onEnd")
  }

  @Test
  fun commandsByViewTagActOnThePlayer() {
    mount("""{"videoUrl": "${url("/tone.wav")}"}""")
    // The tone has ended before the commands, so each later event follows its command.
    await("onEnd")
    // Tag 1 is the view mounted above; every call in these tests uses it.
    call("pause", 1)
    assertEquals(true, await("onPlayPauseChanged")["paused"])
    call("play", 1)
    assertEquals(false, await("onPlayPauseChanged")["paused"])
    call("togglePlayPause", 1)
    assertEquals(true, await("onPlayPauseChanged")["paused"])
    call("seekTo", 1, 1.0)
    assertEquals("seek", await("onBufferingChange")["reason"])
  }

  @Test
  fun missingFileGivesOnErrorAfterTheRetries() {
    mount("""{"videoUrl": "${url("/missing.wav")}"}""")
    // The long wait leaves room for the retries. 2004 matches ExoPlayer's bad HTTP status error
    // code, here from the 404, and it is not a codec error.
    val error = await("onError", timeoutMs = 60_000)
    assertEquals(2004, error["code"])
    assertEquals(false, error["isCodecError"])
  }

  @Test
  fun useMpvPlaysOnMpvBackend() {
    // A start at 2.0 s makes the first progress report currentTime 2.0.
    mount("""{"videoUrl": "${url("/tone.wav")}", "useMpv": true, "startPosition": 2.0}""")
    assertEquals("mpv", await("onReady")["backend"])
    assertEquals(2.0, await("onProgress")["currentTime"])
  }

  @Test
  fun codecErrorInSmartModeSwitchesToMpv() {
    // ExoPlayer fails on the noise bytes with a codec error. Smart mode reports the switch and
    // reloads on mpv, and no onError reaches JavaScript.
    mount("""{"videoUrl": "${url("/noise.bin")}", "smartMode": true}""")
    assertTrue((await("onBackendAutoSwitched")["reason"] as String).startsWith("codec error"))
    assertEquals("mpv", await("onReady")["backend"])
    assertFalse(events.any { it.first == "onError" })
  }

  @Test
  fun mediaAndDpadKeysReachJavaScript() {
    // Off a TV (no leanback feature) the window hands D-pad left/right to the player too; on a TV
    // they are left to the window's focus.
    shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
    mount("{}")
    host.step(JSONObject("""{"key": "MEDIA_FAST_FORWARD"}"""))
    // The media fast-forward key is reported as ArrowRight.
    assertEquals("ArrowRight", await("onHardwareKeyPress")["key"])
    host.step(JSONObject("""{"key": "DPAD_LEFT"}"""))
    // DPAD_LEFT reaches the player because leanback was turned off above.
    assertEquals("ArrowLeft", await("onHardwareKeyPress")["key"])
  }

  @Test
  fun enterPictureInPictureByViewTagAndStopSendsOnPipClose() {
    mount("{}")
    call("enterPictureInPicture", 1)
    assertTrue(host.activity.isInPictureInPictureMode)
    // Pausing and stopping the activity while it is in picture in picture is what sends onPipClose
    // here.
    host.controller.pause().stop()
    await("onPipClose")
  }

  @Test
  fun windowFunctionsPaintAndRestoreTheDecorAndToggleTheStatusBar() {
    val decor = host.activity.window.decorView
    // The background before fullscreen; leaving must put back this very drawable.
    val before = decor.background
    val insets = decor.windowInsetsController!!
    call("setFullscreen", true)
    // Lets the window work posted to the UI thread run.
    host.idle(200)
    assertEquals(Color.BLACK, (decor.background as ColorDrawable).color)
    // Fullscreen leaves the navigation bars hidden.
    assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.navigationBars())
    call("setStatusBarHidden", false)
    // The status bar can be shown again while fullscreen keeps the navigation bars hidden.
    assertTrue(insets.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0)
    call("setStatusBarHidden", true)
    assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.statusBars())
    call("setFullscreen", false)
    assertEquals(before, decor.background)
    // Leaving shows every system bar.
    assertTrue(insets.requestedVisibleTypes and WindowInsets.Type.systemBars() == WindowInsets.Type.systemBars())
  }

  @Test
  fun perfTraceFunctionTurnsTheTraceOn() {
    // With the flag off, the first prop update logs nothing under wako-perf.
    call("setPerfTraceEnabled", false)
    mount("{}")
    host.step(JSONObject("""{"update": 1, "props": {"videoUrl": "${url("/tone.wav")}"}}"""))
    assertTrue(ShadowLog.getLogsForTag("wako-perf").isEmpty())
    call("setPerfTraceEnabled", true)
    host.step(JSONObject("""{"update": 1, "props": {"videoUrl": "${url("/tone.wav")}"}}"""))
    // After turning it on, the same update logs the setter.
    assertTrue(ShadowLog.getLogsForTag("wako-perf").any { "WakoPlayerView.setVideoUrl" in it.msg })
  }

  @Test
  fun switchToMpvKeepsFrameRateMatching() {
    // The built modes copy this mode's size, so only the refresh rate differs.
    val mode = host.activity.window.decorView.display.mode
    fun mode(id: Int, rate: Float) = ShadowDisplayManager.ModeBuilder.modeBuilder(id)
      .setWidth(mode.physicalWidth).setHeight(mode.physicalHeight).setRefreshRate(rate).build()
    // Offers 60 Hz under the current id and 24 Hz under the next id.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(mode.modeId, 60f), mode(mode.modeId + 1, 24f))
    // What mpv reports for a 24 fps source (the stand-in reads no file).
    MPVLib.setOptionString("container-fps", "24")
    mount("""{"videoUrl": "${url("/noise.bin")}", "smartMode": true, "autoFrameRateMatching": true}""")
    await("onBackendAutoSwitched")
    assertEquals("mpv", await("onReady")["backend"])
    host.idle(100)
    // With frame rate matching on after the switch to mpv, the window asks for the 24 Hz mode.
    assertEquals(mode.modeId + 1, host.activity.window.attributes.preferredDisplayModeId)
  }

  @Test
  fun nextFileKeepsOneProgressTicker() {
    mount("""{"videoUrl": "${url("/tone.wav")}", "useMpv": true}""")
    await("onReady")
    // Changing videoUrl loads the next file on the same view.
    host.step(JSONObject("""{"update": 1, "props": {"videoUrl": "${url("/tone.wav?next")}"}}"""))
    await("onProgress")
    // Events from the file change settle before the count starts.
    host.idle(50)
    events.clear()
    host.idle(3000)
    // One ticker gives one a second; a second ticker would double them.
    val ticks = events.count { it.first == "onProgress" }
    // One progress event a second over 3 s, with slack of one either way.
    assertTrue("$ticks onProgress in 3 s", ticks in 2..4)
  }

  @Test
  fun typeProvidersNameTheTypesTheirSettersTake() {
    // The host converts a prop's JavaScript value to the type its provider names.
    assertEquals("prefer-app", AppContext.convert("prefer-app", decoderPriorityTypeProvider()))
    assertEquals("zoom", AppContext.convert("zoom", resizeModeTypeProvider()))
    assertEquals("http://v/a.mkv", AppContext.convert("http://v/a.mkv", VideoUrlTypeProvider()))
    assertEquals("http://v/a.m4a", AppContext.convert("http://v/a.m4a", AudioUriTypeProvider()))
    // Null converts to null, so the audio URI's type accepts null.
    assertEquals(null, AppContext.convert(null, AudioUriTypeProvider()))
  }

  @Test
  fun switchToMpvKeepsTheSubtitleStyle() {
    mount("""{"videoUrl": "${url("/noise.bin")}", "smartMode": true, "subtitleColor": "#FFFF00"}""")
    await("onBackendAutoSwitched")
    assertEquals("mpv", await("onReady")["backend"])
    // The color set while on ExoPlayer reaches mpv's sub-color after the switch.
    assertEquals("#FFFF00", MPVLib.getPropertyString("sub-color"))
  }

  @Test
  fun urlCredentialsGoOnlyToTheVideoHost() {
    // The earlier dispatcher still answers every path except /sub.srt.
    val base = server.dispatcher
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path == "/sub.srt") MockResponse().setBody("1\n00:00:00,000 --> 00:00:01,000\nHello\n")
        else base.dispatch(request)
    }
    // The same server under another host: its address instead of its name.
    val subtitle = server.url("/sub.srt").newBuilder().host(InetAddress.getByName(server.hostName).hostAddress).build()
    // Only the video URL carries user info. The subtitle reaches the same server by its IP
    // address, which is a different host.
    mount("""{"videoUrl": "${url("/tone.wav").replace("://", "://user:pw@")}", "externalSubtitle": {"url": "$subtitle"}}""")
    await("onReady")
    // Drains the recorded requests without waiting, keyed by path; a path fetched twice keeps its
    // later header.
    val auth = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.associate { it.path to it.getHeader("Authorization") }
    // The video request carries the Basic header for the URL's user info.
    assertEquals("Basic dXNlcjpwdw==", auth["/tone.wav"])
    assertTrue("/sub.srt" in auth.keys)
    // The subtitle was fetched, but without any Authorization header.
    assertEquals(null, auth["/sub.srt"])
  }

  @Test
  fun sslFallbackKeepsTheCertificateCheck() {
    // A host whose certificate no authority signed fails on the fallback client too.
    val keys = File.createTempFile("tls", ".p12").apply { delete() }
    // keytool writes a self-signed RSA key for CN=127.0.0.1. Deleting the temp file first leaves
    // its name free for keytool to create.
    ProcessBuilder("keytool", "-genkeypair", "-keystore", "$keys", "-storepass", "secret", "-keyalg", "RSA",
      "-dname", "CN=127.0.0.1").start().waitFor()
    val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(store, "secret".toCharArray()) }.keyManagers
    // No trust managers are needed on the server side; false serves HTTPS directly, without a
    // proxy tunnel.
    server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
    mount("""{"videoUrl": "${url("/tone.wav")}"}""")
    // Neither the first client nor the fallback accepts the self-signed certificate, so loading
    // ends in onError.
    await("onError", timeoutMs = 60_000)
    keys.delete()
  }

  @Test
  fun hardRetryResumesWhereItFailedNotAtTheStartPercent() {
    // 0: the file comes slowly; 1: the server fails; 2: it answers again.
    val state = AtomicInteger(0)
    val base = server.dispatcher
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.path != "/long.wav" -> base.dispatch(request)
        // 16,000 bytes every 100 ms is 160 kB/s against 16 kB/s of audio, so the 30 s file takes
        // about 3 s to arrive.
        state.get() == 0 -> MockResponse().setBody(Buffer().write(wav(seconds = 30)))
          .throttleBody(16_000, 100, TimeUnit.MILLISECONDS)
        state.get() == 1 -> MockResponse().setResponseCode(503)
        else -> MockResponse().setBody(Buffer().write(wav(seconds = 30)))
      }
    }
    // 10 percent of the 30 s file is about 3 s in.
    mount("""{"videoUrl": "${url("/long.wav")}", "startPositionPercent": 10}""")
    await("onReady")
    state.set(1)
    // A seek past what is loaded asks the server again; the soft retry fails too, so the next one
    // rebuilds the player.
    call("seekTo", 1, 25.0)
    val end = System.currentTimeMillis() + 30_000
    // Idles until the log shows the second attempt, or 30 s pass, before the server recovers.
    while (ShadowLog.getLogsForTag("ExoPlayerBackend").none { "attempt 2/2" in it.msg } && System.currentTimeMillis() < end) host.idle(50)
    state.set(2)
    await("onReady", timeoutMs = 30_000)
    val resumedAt = await("onProgress")["currentTime"] as Double
    // The rebuilt player resumes at the 25 s seek, not near the 3 s start.
    assertTrue("resumed at $resumedAt s", resumedAt >= 25.0)
  }

  @Test
  fun mpvEndOfAReplacedOrFinishedFileIsNoFailure() {
    mount("""{"videoUrl": "${url("/tone.wav")}", "useMpv": true}""")
    await("onReady")
    // The next file: mpv ends the current one (END_FILE) before it starts the new one.
    host.step(JSONObject("""{"update": 1, "props": {"videoUrl": "${url("/tone.wav?next")}"}}"""))
    host.idle(500)
    // Replacing the file ends the old one on mpv, and that end counts as no failure.
    assertTrue(events.any { it.first == "onReady" })
    assertFalse(events.any { it.first == "onError" })
    // An unexpected end, and another file chosen before its retry: that file is not reloaded.
    MPVLib.command(arrayOf("stop"))
    host.step(JSONObject("""{"update": 1, "props": {"videoUrl": "${url("/tone.wav?third")}"}}"""))
    // 2.5 s leaves room for the retry, which must not reload the replaced file or raise onError.
    host.idle(2500)
    assertFalse(events.any { it.first == "onError" })
    // Played to its end: eof-reached, then END_FILE, as a core sends them.
    MPVLib.setPropertyBoolean("eof-reached", true)
    MPVLib.command(arrayOf("stop"))
    await("onEnd")
    host.idle(3000)
    // After a finished file, no retry reloads it, so no onReady comes in 3 s.
    assertFalse("reloaded: $events", events.any { it.first == "onReady" })
  }

  @Test
  fun mpvBufferedTimeIsTheEndOfTheCache() {
    // What mpv reports with 18.5 s cached from 120 s (the stand-in reads no file).
    MPVLib.setOptionString("demuxer-cache-time", "138.5")
    mount("""{"videoUrl": "${url("/tone.wav")}", "useMpv": true, "startPosition": 120.0}""")
    val progress = await("onProgress")
    assertEquals(120.0, progress["currentTime"])
    // bufferedTime is demuxer-cache-time itself, the end of the cache, not 120 + 138.5.
    assertEquals(138.5, progress["bufferedTime"])
  }

  @Test
  fun mpvEmbeddedSubtitleIsChosenAgainAfterAnExternalOne() {
    mount("""{"videoUrl": "${url("/tone.wav")}", "useMpv": true}""")
    await("onReady")
    // An embedded subtitle track, as a core lists it for an open file (the stand-in reads none).
    MPVLib.setPropertyString("track-list/0/type", "sub")
    MPVLib.setPropertyInt("track-list/0/id", 1)
    MPVLib.setPropertyInt("track-list/count", 1)
    // The listed track reaches the view as subtitle_0.
    await("onTracksRefresh")
    // Each update idles 300 ms so sid is set before it is checked.
    fun update(props: String) = host.step(JSONObject("""{"update": 1, "props": $props}""")).also { host.idle(300) }
    update("""{"subtitleTrack": "subtitle_0"}""")
    assertEquals("1", MPVLib.getPropertyString("sid"))
    update("""{"externalSubtitle": {"url": "${url("/sub.srt")}"}, "subtitleTrack": "__external__"}""")
    // The external file becomes a second track, sid 2.
    assertEquals("2", MPVLib.getPropertyString("sid"))
    update("""{"subtitleTrack": "subtitle_0"}""")
    // The embedded track is chosen again, not left on the external one.
    assertEquals("1", MPVLib.getPropertyString("sid"))
  }

  /**
   * An absolute URL on the local server, with its chosen port.
   */
  private fun url(path: String) = server.url(path).toString()

  /**
   * Mounts the view at 320 by 180.
   */
  private fun mount(props: String) = host.step(JSONObject("""{"mount": "WakoPlayer", "props": $props, "width": 320, "height": 180}"""))

  private fun call(function: String, vararg args: Any?) {
    // Every function called here returns nothing, so the host reports a null result; idle(0) then
    // runs what the call posted.
    assertEquals(mapOf("result" to null), host.call("WakoPlayer", function, args.toList()))
    host.idle(0)
  }

  /** Runs the looper until the event comes, and returns its payload; earlier events are dropped. */
  private fun await(name: String, timeoutMs: Long = 20_000): Map<*, *> {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      val index = events.indexOfFirst { it.first == name }
      if (index >= 0) {
        val payload = events[index].second
        repeat(index + 1) { events.removeAt(0) }
        return payload as? Map<*, *> ?: emptyMap<String, Any>()
      }
      host.idle(20)
    }
    throw AssertionError("no $name in $timeoutMs ms; got ${events.map { it.first }}")
  }

  /** A sine tone as a 16-bit mono PCM WAV file at 8 kHz. */
  private fun wav(seconds: Int): ByteArray {
    // 8000 samples a second at two bytes each: 3 s is 24,000 samples and a 48,044-byte file with
    // its 44-byte header.
    val samples = 8000 * seconds
    val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the file length less 8, that is 36 plus the data bytes.
    out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
    // The fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, 16,000 bytes a second, block
    // align 2, 16 bits.
    out.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(samples * 2)
    // A 440 Hz sine at amplitude 8000 of the 32767 a 16-bit sample can hold.
    for (i in 0 until samples) out.putShort((8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)).toInt().toShort())
    return out.array()
  }
}
