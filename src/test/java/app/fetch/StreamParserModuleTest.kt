/*
 * Drives the WakoStreamParser module through the Expo app context the way JavaScript calls it.
 * Each call settles a latch-backed promise, and scrape results are gathered from
 * onHeliosScrapeResult events. Local MockWebServer instances play provider sites, including ones
 * that fail, rate-limit or stall, and stop shuts them down after each test. The tests cover stream
 * formatting, sorting, language and title parsing, title matching, response parsing, scraping with
 * fallbacks, and cancellation.
 */
package app.fetch

import app.syvoro.MainApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each job of WakoStreamParser, called the way JavaScript calls it through the host. */
@RunWith(RobolectricTestRunner::class)
class StreamParserModuleTest {
  private val appContext get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.appContext
  /**
   * Each server that serve starts is kept here so stop can shut it down; servers.last() is the one
   * started most recently.
   */
  private val servers = mutableListOf<MockWebServer>()
  /**
   * Synchronized because scrape events can arrive off the test thread while the test reads the
   * list.
   */
  private val events = java.util.Collections.synchronizedList(mutableListOf<Map<*, *>>())

  @After fun stop() = servers.forEach { it.shutdown() }

  /**
   * Keeps the first settle of a call. A rejection is stored as one "code: message" string instead
   * of failing the test, and both paths release the latch.
   */
  private class Answer : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String, message: String?, cause: Throwable?) { value = "$code: $message"; done.countDown() }
  }

  private fun start(function: String, vararg args: Any?): Answer = Answer().also {
    // The listener is set again before each call and keeps only scrape result payloads.
    appContext.eventListener = AppContext.EventListener { _, name, payload -> if (name == "onHeliosScrapeResult") events += payload as Map<*, *> }
    appContext.callFunction("WakoStreamParser", function, args.toList(), it)
  }

  /**
   * Fails if the promise has not settled within 20 seconds, then returns whatever resolve or
   * reject stored.
   */
  private fun call(function: String, vararg args: Any?): Any? =
    start(function, *args).also { assertTrue(it.done.await(20, TimeUnit.SECONDS)) }.value

  /** A server on 127.0.0.1 (port of its choosing) answering each path from [pages]; others 404. */
  private fun serve(pages: Map<String, String>, status: Int = 200, delaySec: Long = 0): String {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        // Only the path is matched, so a query string such as ?q=... still finds its page.
        // Unlisted paths answer 404.
        val body = pages[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
        // The status applies to listed pages too, so 503 or 429 makes them fail. delaySec holds
        // the headers back to keep a request pending.
        return MockResponse().setResponseCode(status).setBody(body).setHeadersDelay(delaySec, TimeUnit.SECONDS)
      }
    }
    server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    servers += server
    return "http://127.0.0.1:${server.port}"
  }

  @Test fun parseStreamsFormatsEachStreamAndSkipsNulls() {
    // The null entry in the middle is skipped, so three inputs give two maps.
    val result = call("parseStreams", listOf(
      mapOf("title" to "Show.S01.COMPLETE.2160p.WEB-DL.DV.HDR10+.DTS-HD.x265.MULTi", "description" to "24.6 GB"),
      null,
      mapOf("title" to "Show.S01E02.DVDRip.XviD.ENG", "name" to "Addon", "url" to "magnet:?xt=urn:btih:aa"),
    ), "helios", "Helios", 1.0, null, 2.0) as List<*>
    val (pack, dvd) = result.map { it as Map<*, *> }
    // In the pack title, 2160p becomes 4K, the description gives the size string, S01 with
    // COMPLETE marks a season pack, and MULTi gives multi.
    assertEquals(listOf("4K", "24.6 GB", true, listOf("multi")), listOf(pack["quality"], pack["sizeStr"], pack["isSeasonPack"], pack["languages"]))
    assertEquals(listOf("DV", "HDR10+", "X265", "WEB-DL"), pack["videoTags"])
    assertEquals(listOf("DTS-HD"), pack["audioTags"])
    // DVDRip is no Dolby Vision tag.
    assertEquals(listOf("helios", "Show.S01E02.DVDRip.XviD.ENG Addon", false, null), listOf(dvd["addonId"], dvd["displayTitle"], dvd["isSeasonPack"], dvd["videoTags"]))
  }

  private val streams = listOf(
    mapOf("title" to "a", "quality" to "720p", "sizeBytes" to 3.0, "languages" to listOf("en"), "url" to "magnet:?a"),
    mapOf("title" to "b", "quality" to "4K", "sizeBytes" to 9.0, "languages" to listOf("fr"), "url" to "magnet:?b"),
    mapOf("title" to "c", "quality" to "1080p", "sizeBytes" to 5.0, "url" to "magnet:?c", "providerCacheStatus" to mapOf("rd" to "cached")),
    mapOf("title" to "d", "quality" to "4K", "sizeBytes" to 1.0, "languages" to listOf("en")),
  )

  private fun titles(list: Any?) = (list as List<*>).map { (it as Map<*, *>)["title"] }

  @Test fun sortStreamsOrdersByPreferenceThenQuality() {
    // With en then fr preferred, the en streams come first (d at 4K before a at 720p), then fr's
    // b, then c with no languages. size-asc orders by sizeBytes 1, 3, 5, 9.
    assertEquals(listOf("d", "a", "b", "c"), titles(call("sortStreams", streams, "default", listOf("en", "fr"))))
    assertEquals(listOf("d", "a", "c", "b"), titles(call("sortStreams", streams, "size-asc", null)))
  }

  @Test fun getBestPlayableStreamSkipsStreamsWithoutUrl() {
    // d has no url and is skipped, so with en preferred the 720p a wins. With no preference, c,
    // the only stream with a cached provider status, comes ahead of the 4K b.
    assertEquals("a", (call("getBestPlayableStream", streams, listOf("en")) as Map<*, *>)["title"])
    assertEquals("c", (call("getBestPlayableStream", streams, null) as Map<*, *>)["title"])
  }

  @Test fun batchDetectLanguagesGivesOneListPerText() {
    // One list per text, in input order. TRUEFRENCH beside MULTi gives only fr, the flags with ita
    // give it and en, and the underscore-joined FRENCH gives nothing.
    assertEquals(listOf(listOf("fr"), listOf("it", "en"), listOf("dual"), listOf<String>()),
      call("batchDetectLanguages", listOf("Movie.MULTi.TRUEFRENCH.1080p", "Film 🇮🇹 🇬🇧 ita", "Dual Audio", "Movie_FRENCH_x264")))
  }

  @Test fun batchParseTitleKeepsTheLongerTags() {
    // HDR10+ is kept whole and DTS-HD.MA gives DTS-HD. The DVDRip title names no resolution, so
    // its quality is Unknown with no HDR tags.
    val (remux, dvd) = (call("batchParseTitle", listOf("Movie.2021.2160p.BluRay.REMUX.HDR10+.DV.DTS-HD.MA-GRP", "Movie.2021.DVDRip.XviD")) as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("4K", listOf("HDR10+", "DV"), listOf("DTS-HD"), "REMUX"), listOf(remux["quality"], remux["hdr"], remux["audio"], remux["videoType"]))
    assertEquals(listOf("Unknown", listOf<String>()), listOf(dvd["quality"], dvd["hdr"]))
  }

  @Test fun batchMatchTitlesMatchesEachSource() {
    // For season 2 of Dark in permissive mode, the first title has both Dark and S02 and matches
    // as a season pack. The second has S02 under another title and is refused.
    val result = call("batchMatchTitles", listOf(mapOf("title" to "Dark S02 1080p"), mapOf("title" to "Other S02")),
      mapOf("type" to "season", "title" to "Dark", "season" to 2.0, "mode" to "permissive")) as List<*>
    assertEquals(listOf(
      mapOf("matched" to true, "isSeasonPack" to true, "matchReason" to "Permissive Match"),
      mapOf("matched" to false, "isSeasonPack" to false, "matchReason" to "Episode Mismatch"),
    ), result)
  }

  @Test fun parseProviderResponseResolvesRootRelativeLinksOnTheBaseHost() {
    // Two rows match tr.r, but the second has none of the title, link or seeds cells and gives no
    // result.
    val html = "<tr class='r'><td class='n'>Movie 1080p</td><td><a href='/t/1'>x</a></td><td class='s'>1,204</td></tr><tr class='r'><td>none</td></tr>"
    val rows = call("parseProviderResponse", "<table>$html</table>", "text", "hprov", null,
      mapOf("row" to "document.querySelectorAll('tr.r')", "title" to "td.n", "url" to "$(row).find('a').attr('href')", "seeds" to "td.s"),
      "https://site.test", true) as List<*>
    // The root-relative href /t/1 is resolved on the base host into subPageUrl while url stays
    // empty, and the seeds text 1,204 is read as 1204.
    assertEquals(listOf(mapOf("title" to "Movie 1080p", "url" to "", "subPageUrl" to "https://site.test/t/1", "size" to 0L, "seeds" to 1204,
      "peers" to 0, "provider" to "hprov", "isPackage" to false, "quality" to "Unknown", "hash" to null)), rows)
    // In JSON mode the format maps title to n and hash to h; the hash comes back lowercased, and
    // only the first item gives a result.
    val json = call("parseProviderResponse", """[{"n":"A","h":"ABC"},{"n":"B","h":"000"}]""", "json", "jprov", mapOf("title" to "n", "hash" to "h"), null, null, false) as List<*>
    assertEquals(listOf("abc"), json.map { (it as Map<*, *>)["hash"] })
  }

  @Test fun scrapeProvidersSendsOneEventPerKnownTask() {
    // %s takes the hash. AA11 and aa11 differ only in case, and the BB22 copy says FRENCH instead
    // of ENG.
    val item = """{"name":"Big Buck Bunny 1080p ENG","seeders":"12","hash":"%s"}"""
    val json = """{"data":{"items":[${item.format("AA11")},${item.format("aa11")},${item.format("BB22").replace("ENG", "FRENCH")}]}}"""
    // The site serves the JSON API, a list whose rows link to sub pages, and one sub page holding
    // a magnet. /sub/none answers 404.
    val site = serve(mapOf(
      "/api" to json,
      "/list" to "<li><a href='/sub/1'>Big Buck Bunny 720p</a></li><li><a href='/sub/none'>Big Buck Bunny SD</a></li>",
      "/sub/1" to "<p><a href='magnet:?xt=urn:btih:CC33&amp;dn=bbb'>get</a></p>",
    ))
    // The same API answering 503, so the mirror provider can only get results through its fallback
    // URL.
    val down = serve(mapOf("/api" to json), status = 503)
    val jsonFormat = mapOf("results" to "data.items", "title" to "name", "seeds" to "seeders", "hash" to "hash")
    // json fills {query} and the token given under its name. sub follows each row's link and reads
    // the source on that page. mirror starts at the failing server with the site as fallback.
    val providers = listOf(
      mapOf("name" to "json", "base_url" to site, "response_type" to "json", "trust_movie_results" to true,
        "movie" to mapOf("query" to "/api?q={query}&t={token}"), "json_format" to jsonFormat),
      mapOf("name" to "sub", "base_url" to site, "response_type" to "text", "source_is_in_sub_page" to true, "trust_movie_results" to true,
        "movie" to mapOf("query" to "/list"), "html_parser" to mapOf("row" to "li", "title" to "a", "url" to "$(row).find('a').attr('href')")),
      mapOf("name" to "mirror", "base_url" to down, "fallback_urls" to listOf(site), "response_type" to "json", "trust_movie_results" to true,
        "movie" to mapOf("query" to "/api?q={query}"), "json_format" to jsonFormat),
    )
    val query = mapOf("type" to "movie", "title" to "Big Buck Bunny")
    // Task ids come from list position, 0 to 3; "nope" names no provider.
    val tasks = listOf("json", "nope", "sub", "mirror").map { mapOf("provider" to it, "query" to query) }
    // The scrape resolves with null; results come only as events, and fr is the preferred
    // language.
    assertNull(call("scrapeProviders", providers, tasks, mapOf("json" to "tok"), listOf("fr"), "s1"))
    val byTask = events.associateBy { it["taskId"] }
    // No event carries task 1, so only known providers report.
    assertEquals(setOf(0, 2, 3), byTask.keys)
    fun sources(task: Int) = (byTask.getValue(task)["sources"] as List<*>).map { it as Map<*, *> }
    // The duplicate hash is dropped and the preferred language comes first.
    assertEquals(listOf("bb22", "aa11"), sources(0).map { it["hash"] })
    // The mirror got its two sources through the fallback; the two hashes differing only in case
    // count once.
    assertEquals(listOf("success", 2), listOf(byTask.getValue(3)["status"], byTask.getValue(3)["total"]))
    val (sub, missing) = sources(2)
    assertEquals(listOf("cc33", "$site/sub/1"), listOf(sub["hash"], sub["subPageUrl"]))
    // The &amp; from the page is decoded, and trackers are appended after dn, so only the start of
    // the URL is fixed.
    assertTrue(sub["url"] as String, (sub["url"] as String).startsWith("magnet:?xt=urn:btih:CC33&dn=bbb&tr="))
    // The row whose sub page answered 404 is still returned, with an empty url.
    assertEquals("", missing["url"])
  }

  @Test fun scrapeProvidersPostsEachKeywordBodyOnce() {
    val site = serve(mapOf("/search" to """[{"n":"Big Buck Bunny 1080p","h":"DD44"}]"""))
    val provider = mapOf("name" to "post", "base_url" to "$site/search", "http_method" to "POST", "response_type" to "json", "trust_movie_results" to true,
      "movie" to mapOf("query" to """{"q":"{query}"}""", "keywords" to listOf("{title}", "{title} {year}", "{title}")), "json_format" to mapOf("title" to "n", "hash" to "h"))
    val query = mapOf("type" to "movie", "title" to "Big Buck Bunny", "year" to 2008.0)
    assertNull(call("scrapeProviders", listOf(provider), listOf(mapOf("provider" to "post", "query" to query)), mapOf<String, String>(), listOf<String>(), "s3"))
    val server = servers.last()
    // Keywords are filled and lowercased, and the body repeated by the third keyword is sent only
    // once, giving exactly two requests in keyword order.
    assertEquals(listOf("""{"q":"big buck bunny"}""", """{"q":"big buck bunny 2008"}"""), List(server.requestCount) { server.takeRequest().body.readUtf8() })
  }

  @Test fun scrapeProvidersFallsBackToAMirrorWhileTheOriginIsRateLimited() {
    val site = serve(mapOf("/api" to """[{"n":"Big Buck Bunny 720p","h":"EE55"}]"""))
    // The rate-limited origin is the last server started, so servers.last() below counts its
    // requests.
    val limited = serve(mapOf("/api" to "[]"), status = 429)
    val provider = mapOf("name" to "limited", "base_url" to limited, "fallback_urls" to listOf(site), "time_to_wait_on_too_many_request_ms" to 10.0,
      "response_type" to "json", "trust_movie_results" to true, "movie" to mapOf("query" to "/api"), "json_format" to mapOf("title" to "n", "hash" to "h"))
    val scrape = start("scrapeProviders", listOf(provider), listOf(mapOf("provider" to "limited", "query" to mapOf("type" to "movie", "title" to "x"))), mapOf<String, String>(), listOf<String>(), "s4")
    assertTrue(scrape.done.await(5, TimeUnit.SECONDS))
    assertEquals(listOf("ee55"), (events.single()["sources"] as List<*>).map { (it as Map<*, *>)["hash"] })
    // The origin was asked only once: while it is rate-limited, the scrape goes to the mirror
    // instead of asking again.
    assertEquals(1, servers.last().requestCount)
  }

  @Test fun cancelScrapeSettlesAScrapeThatHasNotRunYet() {
    // Every Default worker is held, so the scrape is cancelled before a worker runs it.
    val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    val busy = CountDownLatch(workers)
    val gate = CountDownLatch(1)
    repeat(workers) { Dispatchers.Default.asExecutor().execute { busy.countDown(); gate.await() } }
    // Every worker must be blocked before the scrape is queued.
    assertTrue(busy.await(5, TimeUnit.SECONDS))
    val provider = mapOf("name" to "p", "base_url" to serve(mapOf("/api" to "[]")), "response_type" to "json", "movie" to mapOf("query" to "/api"), "json_format" to mapOf("title" to "n"))
    val scrape = start("scrapeProviders", listOf(provider), listOf(mapOf("provider" to "p", "query" to mapOf("type" to "movie", "title" to "x"))), mapOf<String, String>(), listOf<String>(), "s5")
    // Cancelled while still queued; opening the gate afterwards lets the queued work run, and it
    // must settle the promise.
    assertNull(call("cancelScrape", "s5"))
    gate.countDown()
    assertTrue(scrape.done.await(5, TimeUnit.SECONDS))
    // Null is a plain resolve; a rejection would have left a "code: message" string.
    assertNull(scrape.value)
  }

  /** SeasonEpisodeMatcher as the strict season and episode matchers use it. */
  @Test fun matchesSeasonReadsNoSeasonOrEpisodeRangeFromOtherNumbers() {
    // A resolution after season 1 is no listed season 10, while a real list still counts.
    assertFalse(SeasonEpisodeMatcher.matchesSeason("Show S1 1080p", 10, null, null))
    assertTrue(SeasonEpisodeMatcher.matchesSeason("Show S01 S02 1080p", 2, null, null))
    // The e ending "Complete" starts no episode range, so the pack holds episode 3.
    assertTrue(SeasonEpisodeMatcher.matchesSeason("Show S01 Complete 2010-2015", 1, null, 3))
    // E01-E05 in season 2 spans episodes 1 to 5, so episode 6 is outside.
    assertFalse(SeasonEpisodeMatcher.matchesSeason("Show S02E01-E05", 2, null, 6))
  }

  @Test fun cancelScrapeStopsARunningScrape() {
    val slow = serve(mapOf("/api" to "[]"), delaySec = 4)
    val provider = mapOf("name" to "slow", "base_url" to slow, "response_type" to "json", "movie" to mapOf("query" to "/api"), "json_format" to mapOf("title" to "n"))
    val scrape = start("scrapeProviders", listOf(provider), listOf(mapOf("provider" to "slow", "query" to mapOf("type" to "movie", "title" to "x"))), mapOf<String, String>(), listOf<String>(), "s2")
    // Gives the scrape time to send its request, which the 4-second header delay keeps open.
    Thread.sleep(300)
    assertNull(call("cancelScrape", "s2"))
    assertTrue(scrape.done.await(2, TimeUnit.SECONDS))
    assertNull(scrape.value)
    // A cancelled scrape sends no result event.
    assertEquals(listOf<Map<*, *>>(), events)
  }
}
