package app.fetch

import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class StreamParserModule : Module() {
  /**
   * SupervisorJob keeps one failed call from cancelling the other calls running in this scope.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Written from the module call thread and removed from Default worker threads, so it needs a
   * concurrent map.
   */
  private val scrapeJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()

  override fun definition() = ModuleDefinition {
    Name("WakoStreamParser")

    Events("onHeliosScrapeResult")

    // Parse an array of stream inputs, returning formatted streams.
    // Runs on Dispatchers.Default so it never blocks the JS thread.
    // The fifth argument is accepted but not used.
    AsyncFunction("parseStreams") { streams: List<Map<String, Any?>?>, providerName: String, sourceTitle: String, season: Int?, _: List<String>?, episode: Int?, promise: Promise ->
      scope.launch {
        try {
          val startTime = System.currentTimeMillis()
          val rawCount = streams.size
          // Null entries are left out of the result, so 10 inputs with 2 nulls give 8 results.
          val cleanStreams = streams.filterNotNull()
          val nullCount = rawCount - cleanStreams.size
          if (nullCount > 0) {
            Log.w("WakoStreamParser", "[NATIVE] parseStreams: skipped $nullCount null entries from $providerName")
          }
          val results = cleanStreams.map { stream ->
            StreamFormatter.formatStream(stream, providerName, sourceTitle, season, episode)
          }
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] parseStreams: ${results.size} streams for $providerName in ${elapsed}ms (thread: ${Thread.currentThread().name})")
          promise.resolve(results)
        } catch (e: Exception) {
          // The exception message can be null, so a fixed fallback text is used.
          promise.reject("PARSE_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Sort formatted streams with user preferences
    AsyncFunction("sortStreams") { streams: List<Map<String, Any?>>, query: String, preferences: List<String>?, promise: Promise ->
      scope.launch {
        try {
          val result = StreamSorter.sortStreams(streams, query, preferences)
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject("SORT_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Get the best playable stream
    AsyncFunction("getBestPlayableStream") { streams: List<Map<String, Any?>>, preferences: List<String>?, promise: Promise ->
      scope.launch {
        try {
          val result = StreamSorter.selectBest(streams, preferences)
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject("SORT_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Batch language detection for a list of strings
    // Returns one result per input text
    AsyncFunction("batchDetectLanguages") { titles: List<String>, promise: Promise ->
      scope.launch {
        try {
          val startTime = System.currentTimeMillis()
          val results = titles.map { LanguageDetector.detectLanguages(it) }
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] batchDetectLanguages: ${titles.size} texts in ${elapsed}ms")
          promise.resolve(results)
        } catch (e: Exception) {
          promise.reject("DETECT_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Batch parse tags for a list of title strings
    // Returns one result per input title
    AsyncFunction("batchParseTitle") { titles: List<String>, promise: Promise ->
      scope.launch {
        try {
          val startTime = System.currentTimeMillis()
          val results = titles.map { ReleaseInfoParser.parseTags(it) }
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] batchParseTitle: ${titles.size} titles in ${elapsed}ms")
          promise.resolve(results)
        } catch (e: Exception) {
          promise.reject("PARSE_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Batch title matching for a list of sources
    AsyncFunction("batchMatchTitles") { sources: List<Map<String, Any?>>, options: Map<String, Any?>, promise: Promise ->
      scope.launch {
        try {
          val startTime = System.currentTimeMillis()
          val results = BatchTitleMatcher.matchAll(sources, options)
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] batchMatchTitles: ${sources.size} sources in ${elapsed}ms (thread: ${Thread.currentThread().name})")
          promise.resolve(results)
        } catch (e: Exception) {
          promise.reject("MATCH_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // Parse provider API responses.
    AsyncFunction("parseProviderResponse") { responseBody: String, responseType: String, providerName: String, jsonFormat: Map<String, Any?>?, htmlParser: Map<String, Any?>?, baseUrl: String?, detailedSearch: Boolean, promise: Promise ->
      scope.launch {
        try {
          val startTime = System.currentTimeMillis()
          val results = TorrentSearchParser.parseResponse(responseBody, responseType, providerName, jsonFormat, htmlParser, baseUrl, detailedSearch)
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] parseProviderResponse: ${results.size} sources for $providerName in ${elapsed}ms (thread: ${Thread.currentThread().name})")
          promise.resolve(results)
        } catch (e: Exception) {
          promise.reject("PARSE_ERROR", e.message ?: "Unknown error", e)
        }
      }
    }

    // ── Scraping engine (StreamParser) ──

    // Each task result is sent as an onHeliosScrapeResult event; the job is
    // tracked by scrapeId so cancelScrape can stop it.
    AsyncFunction("scrapeProviders") { providers: List<Map<String, Any?>>, tasks: List<Map<String, Any?>>, tokens: Map<String, String>, languages: List<String>, scrapeId: String, promise: Promise ->
      val providerMap = providers.mapNotNull { p -> (p["name"] as? String)?.let { it to p } }.toMap()
      // Tasks are dropped when provider is not a String, query is not a map, or no provider spec
      // has that name. Each kept task keeps its position in the input list, so indices can skip:
      // with tasks 0, 1, 2 and task 1 dropped, the indices are 0 and 2. Providers sharing a name
      // collapse to the last one, because toMap keeps the last value for a key.
      val parsed = tasks.mapIndexedNotNull { index: Int, t: Map<String, Any?> ->
        val name = t["provider"] as? String ?: return@mapIndexedNotNull null
        @Suppress("UNCHECKED_CAST")
        val query = t["query"] as? Map<String, Any?> ?: return@mapIndexedNotNull null
        val spec = providerMap[name] ?: return@mapIndexedNotNull null
        StreamParser.Task(
          index,
          name,
          spec,
          query,
        )
      }

      // ATOMIC: a job cancelled before a worker thread runs it still runs its body, which settles
      // the promise.
      @OptIn(DelicateCoroutinesApi::class)
      val job = scope.launch(start = CoroutineStart.ATOMIC) {
        try {
          val startTime = System.currentTimeMillis()
          StreamParser.scrapeAll(parsed, tokens, languages) { result ->
            try {
              sendEvent("onHeliosScrapeResult", mapOf(
                "scrapeId" to scrapeId,
                "taskId" to result.taskId,
                "provider" to result.providerName,
                "queryType" to result.queryType,
                "status" to result.status,
                "sources" to result.sources,
                "total" to result.total,
                "durationMs" to result.durationMs,
                "timing" to result.timing,
                "error" to result.error,
              ))
            } catch (e: Exception) {
              Log.e("WakoStreamParser", "sendEvent failed for ${result.providerName}: ${e.message}", e)
            }
          }
          val elapsed = System.currentTimeMillis() - startTime
          Log.d("WakoStreamParser", "[NATIVE] scrapeProviders: ${parsed.size} tasks in ${elapsed}ms")
          // Resolves with no value. Scrape results reach JS only through onHeliosScrapeResult
          // events.
          promise.resolve(null)
        } catch (e: CancellationException) {
          // A cancelled scrape still resolves the promise.
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject("SCRAPE_ERROR", e.message ?: "Unknown error", e)
        } finally {
          // Stop tracking the job once it has finished, unless a newer scrape took its id.
          scrapeJobs.remove(scrapeId, coroutineContext.job)
        }
      }
      // The id is registered before this call returns, so a later cancelScrape finds it. A reused
      // scrapeId replaces the earlier entry, and that earlier job can no longer be cancelled through
      // this map.
      scrapeJobs[scrapeId] = job
    }

    // Removing here and again in the job's finally is harmless. An unknown or finished id is a
    // no-op and the promise still resolves.
    AsyncFunction("cancelScrape") { scrapeId: String, promise: Promise ->
      scrapeJobs.remove(scrapeId)?.cancel()
      promise.resolve(null)
    }

    OnDestroy {
      // Cancels every job still running in this scope, including active scrapes.
      scope.cancel()
    }
  }
}
