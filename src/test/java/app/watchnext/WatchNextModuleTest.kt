/*
 * Calls the WakoWatchNext module's functions through a StepPlayer and checks what they leave in
 * the TV provider's Channels, Programs and WatchNextPrograms tables. The tables are read back
 * through the application's content resolver. Each call answers with a map whose "result" key
 * holds the function's return value. item builds one program's input map with a fixed title,
 * poster, intent and engagement time. placeLegacyChannel seeds a channel with id wako-continue and
 * one program, so that upsertBatch, clearAll and the TV initialize broadcast can be shown to
 * remove them.
 */
package app.watchnext

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.net.Uri
import host.StepPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WakoWatchNext through the start's host, with the TV provider stand-in it registers. */
@RunWith(RobolectricTestRunner::class)
class WatchNextModuleTest {
  private val player = StepPlayer(PrintStream(ByteArrayOutputStream()))
  private val app = RuntimeEnvironment.getApplication()

  private fun call(function: String, vararg args: Any?) = player.call("WakoWatchNext", function, args.toList())

  private fun item(id: String, type: String, extra: Map<String, Any?> = emptyMap()) = mapOf(
    "internalId" to id, "programType" to type, "title" to "T $id", "posterArtUri" to "https://img.test/$id.jpg",
    "intentUri" to "syvoro://$id", "lastEngagementTimeMillis" to 1_000.0,
  ) + extra

  /**
   * Reads every row of the table at uri as a map from column name to string, in cursor order; use
   * closes the cursor afterwards.
   */
  private fun rows(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
    List(c.count) { c.moveToNext(); c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } }
  }

  private fun internalIds(uri: Uri) = rows(uri).map { it["internal_provider_id"] }

  /** The legacy channel with one of its programs, as an older version left it. */
  private fun placeLegacyChannel() {
    val channel = app.contentResolver.insert(TvContract.Channels.CONTENT_URI, ContentValues().apply { put("internal_provider_id", "wako-continue") })!!
    app.contentResolver.insert(TvContract.Programs.CONTENT_URI, ContentValues().apply {
      // The program is tied to its channel through the numeric id at the end of the channel uri
      // that insert returned.
      put("channel_id", channel.lastPathSegment!!.toLong())
      put("internal_provider_id", "wako:movie:1")
    })
  }

  @Test
  fun isSupportedNeedsTheLeanbackFeature() {
    assertEquals(mapOf("result" to true), call("isSupported"))
    // Leanback is reported as present at first, until the shadow package manager turns the feature
    // off.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
    assertEquals(mapOf("result" to false), call("isSupported"))
  }

  @Test
  fun upsertBatchWritesTheValidItemsReplacesThemAndDropsTheLegacyChannel() {
    placeLegacyChannel()
    val movie = item("wako:movie:603", "movie", mapOf("lastPlaybackPositionMillis" to 1_200.0, "durationMillis" to 8_000.0, "genres" to listOf("Action", "Drama")))
    val episode = item("wako:episode:9:1:2", "tv_episode", mapOf("seasonNumber" to 1.0, "episodeNumber" to 2.0))
    // Of these four items, only the two with a wako: id and a movie or tv_episode type are
    // expected to be written; movie:550 and the live item are dropped.
    call("upsertBatch", listOf(movie, episode, item("movie:550", "movie"), item("wako:live:1", "live")))

    val written = rows(TvContract.WatchNextPrograms.CONTENT_URI)
    assertEquals(listOf("wako:movie:603", "wako:episode:9:1:2"), written.map { it["internal_provider_id"] })
    assertEquals(
      listOf("T wako:movie:603", "0", "https://img.test/wako:movie:603.jpg", "syvoro://wako:movie:603", "1000", "1200", "8000", "Action, Drama", "0"),
      listOf("title", "type", "poster_art_uri", "intent_uri", "last_engagement_time_utc_millis", "last_playback_position_millis",
        "duration_millis", "canonical_genre", "watch_next_type").map { written[0][it] },
    )
    // For the episode: type 3, season 1 and episode 2 from the 1.0 and 2.0 doubles, and
    // watch_next_type 1; the movie row above has type 0 and watch_next_type 0.
    assertEquals(listOf("3", "1", "2", "1"), listOf("type", "season_display_number", "episode_display_number", "watch_next_type").map { written[1][it] })
    assertEquals(listOf<String>(), internalIds(TvContract.Channels.CONTENT_URI) + internalIds(TvContract.Programs.CONTENT_URI))

    // A second batch replaces the first rather than adding to it, so only 604 remains.
    call("upsertBatch", listOf(item("wako:movie:604", "movie")))
    assertEquals(listOf("wako:movie:604"), internalIds(TvContract.WatchNextPrograms.CONTENT_URI))
  }

  @Test
  fun listInternalIdsListsTheWrittenIds() {
    call("upsertBatch", listOf(item("wako:movie:1", "movie"), item("wako:episode:2:1:1", "tv_episode")))
    assertEquals(mapOf("result" to listOf("wako:movie:1", "wako:episode:2:1:1")), call("listInternalIds"))
  }

  @Test
  fun clearAllDeletesTheRowsAndTheLegacyChannel() {
    call("upsertBatch", listOf(item("wako:movie:1", "movie")))
    placeLegacyChannel()
    call("clearAll")
    assertEquals(listOf<String>(), internalIds(TvContract.WatchNextPrograms.CONTENT_URI) + internalIds(TvContract.Channels.CONTENT_URI))
    assertEquals(mapOf("result" to listOf<String>()), call("listInternalIds"))
  }

  @Test
  fun theReceiverClearsTheLegacyChannelOnTheTvBroadcast() {
    placeLegacyChannel()
    app.sendBroadcast(Intent(TvContract.ACTION_INITIALIZE_PROGRAMS).setPackage(app.packageName))
    // Idling the player lets the broadcast reach the receiver before the tables are read.
    player.idle(0)
    assertEquals(listOf<String>(), internalIds(TvContract.Channels.CONTENT_URI) + internalIds(TvContract.Programs.CONTENT_URI))
  }
}
