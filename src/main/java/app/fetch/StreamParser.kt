/*
 * Runs provider search tasks concurrently and reports each one's outcome through a callback. Each
 * task builds its requests and fetches every one with retries across mirrors. The responses are
 * parsed into mutable source maps and deduplicated by info hash. Sources without a hash have their
 * sub pages fetched, then the list is filtered by title match, tagged with languages and release
 * metadata, and sorted. Two caches share a six-hour lifetime and a 200-entry bound: parsed
 * responses per request, and final results per task. Title matching and enrichment pass through a
 * single-permit semaphore, so only one task runs them at a time across all concurrent tasks.
 */
package app.fetch

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object StreamParser {

    // Cache of parsed responses per provider request
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    // Lets only one task at a time run title matching and enrichment
    private val mutex = Semaphore(1)

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours; both caches use this lifetime.
     */
    private const val CACHE_TTL_MS = 6 * 60 * 60 * 1000L

    /**
     * Holds the parsed sources of one request and the time they were stored, which drives both the
     * lifetime check and oldest-first eviction.
     */
    private data class CacheEntry(val sources: List<MutableMap<String, Any?>>, val ts: Long)

    /**
     * Holds a task's final matched list, plus the count of sources before title filtering.
     */
    private data class TaskCacheEntry(val sources: List<Map<String, Any?>>, val total: Int, val ts: Long)

    // Cache of finished task results, keyed by provider, requests and query
    private val taskCache = ConcurrentHashMap<String, TaskCacheEntry>()

    /**
     * Keys are lowercase because qualityRank lowercases its input first, so "1080P" ranks 4. Any
     * label not listed ranks 0, the same as "unknown".
     */
    private val qualityRanks: Map<String, Int> = mapOf(
        "4k" to 5, "2160p" to 5, "1080p" to 4, "720p" to 3,
        "480p" to 2, "cam" to 1, "unknown" to 0
    )

    /**
     * A null entry is invalid. Expired entries are not removed here; a later put for the same key
     * replaces them.
     */
    private fun isCacheValid(entry: CacheEntry?): Boolean =
        entry != null && (System.currentTimeMillis() - entry.ts) < CACHE_TTL_MS

    private fun putCache(url: String, sources: List<MutableMap<String, Any?>>) {
        // Evict the oldest entry once the cache is full
        if (cache.size >= 200) {
            // Scans every entry to find the smallest timestamp and removes only that one, so each
            // put evicts at most one entry.
            var oldest: Map.Entry<String, CacheEntry>? = null
            for (e in cache.entries) {
                if (oldest == null || e.value.ts < oldest.value.ts) oldest = e
            }
            if (oldest != null) cache.remove(oldest.key)
        }
        cache[url] = CacheEntry(sources, System.currentTimeMillis())
    }

    private fun putTaskCache(key: String, sources: List<Map<String, Any?>>, total: Int) {
        // Evict the oldest entry once the cache is full
        if (taskCache.size >= 200) {
            var oldest: Map.Entry<String, TaskCacheEntry>? = null
            for (e in taskCache.entries) {
                if (oldest == null || e.value.ts < oldest.value.ts) oldest = e
            }
            if (oldest != null) taskCache.remove(oldest.key)
        }
        // Stores shallow copies of the maps, so later key changes on the caller's maps do not
        // reach the cache; nested values such as lists are still shared.
        val copies = sources.map { LinkedHashMap(it) }
        taskCache[key] = TaskCacheEntry(copies, total, System.currentTimeMillis())
    }

    /**
     * Per-task outcome inside scrapeOne. Timing holds the http, subPages, titleMatch and sort
     * durations, and enrichment time is carried separately.
     */
    private data class OneResult(
        val sources: List<MutableMap<String, Any?>>,
        val total: Int,
        val timing: Map<String, Long>,
        val enrichMs: Long
    )

    /**
     * Passed to the callback in scrapeAll. Status is "success" or "error"; on error, sources are
     * empty, total is 0, timing is empty and error carries the message.
     */
    data class TaskResult(
        val taskId: Int,
        val providerName: String,
        val queryType: String,
        val status: String,
        val sources: List<Map<String, Any?>>,
        val total: Int,
        val durationMs: Long,
        val timing: Map<String, Long>,
        val error: String?
    )

    /**
     * The provider map is the configuration read by scrapeOne; the query fields feed title
     * matching and the task cache key.
     */
    data class Task(
        val taskId: Int,
        val providerName: String,
        val provider: Map<String, Any?>,
        val query: Map<String, Any?>
    )

    /**
     * Keeps the first source for each hash, compared case-insensitively, and preserves input
     * order. Sources whose hash is missing, empty or not a string are always kept. Example: hashes
     * "ABC", "abc" and none keep the first and third.
     */
    fun dedupeByHash(sources: List<MutableMap<String, Any?>>): List<MutableMap<String, Any?>> {
        val seen = HashSet<String>()
        val result = ArrayList<MutableMap<String, Any?>>(sources.size)
        for (src in sources) {
            val hash = src["hash"] as? String
            if (hash == null || hash.isEmpty()) {
                result.add(src)
                continue
            }
            val lower = hash.lowercase(Locale.ROOT)
            if (seen.add(lower)) result.add(src)
        }
        return result
    }

    /**
     * Starts one coroutine per task on the IO dispatcher and returns only after all have finished.
     * The callback can run on several IO threads at once, in completion order rather than task
     * order.
     */
    suspend fun scrapeAll(
        tasks: List<Task>,
        tokens: Map<String, String>,
        languages: List<String>,
        onTaskComplete: (TaskResult) -> Unit
    ) {
        coroutineScope {
            // Preferred languages are lowercased once here, because countMatchingTags lowercases
            // only the source tags before comparing.
            val lowered = languages.map { it.lowercase(Locale.ROOT) }
            tasks.map { t ->
                async(Dispatchers.IO) {
                    val taskStart = System.currentTimeMillis()
                    try {
                        // A provider without a token gets an empty string passed on to request
                        // building.
                        val token = tokens[t.providerName] ?: ""
                        val result = scrapeOne(t, token, lowered)
                        val elapsed = System.currentTimeMillis() - taskStart
                        Log.i("WakoStreamParser", "[helios-perf][native] ${t.providerName} wall=${elapsed}ms http=${result.timing["http"]}ms subPages=${result.timing["subPages"]}ms match=${result.timing["titleMatch"]}ms enrich=${result.enrichMs}ms sort=${result.timing["sort"]}ms total=${result.total} kept=${result.sources.size} type=${t.query["type"]}")
                        onTaskComplete.invoke(TaskResult(t.taskId, t.providerName, t.query["type"] as? String ?: "", "success", result.sources, result.total, elapsed, result.timing, null))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (err: Exception) {
                        Log.w("WakoStreamParser", "[NATIVE] scrape failed for ${t.providerName}: ${err.message}")
                        onTaskComplete.invoke(TaskResult(t.taskId, t.providerName, t.query["type"] as? String ?: "", "error", emptyList(), 0, System.currentTimeMillis() - taskStart, emptyMap(), err.message ?: "Unknown error"))
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Returns the sources that the batch matcher accepts for the query, and marks season packs in
     * place.
     */
    private suspend fun filterByTitle(
        sources: List<MutableMap<String, Any?>>,
        query: Map<String, Any?>,
        provider: Map<String, Any?>,
        providerName: String
    ): MutableList<MutableMap<String, Any?>> {
        val type = query["type"] as? String ?: ""
        // Providers may be trusted to return only matching results for a type
        val trusted = when (type) {
            "movie" -> provider["trust_movie_results"] as? Boolean == true
            "anime" -> provider["trust_anime_results"] as? Boolean == true
            "episode" -> provider["trust_episode_results"] as? Boolean == true
            else -> false
        }
        // Trusted results are returned unfiltered and skip the season-pack marking.
        if (trusted) return sources.toMutableList()
        // Uses the title, or else the search text. If neither is a non-empty string, nothing can
        // be matched, so all sources pass.
        val title = (query["title"] as? String)?.takeIf { it.isNotEmpty() }
            ?: (query["search"] as? String)?.takeIf { it.isNotEmpty() }
            ?: return sources.toMutableList()
        if (sources.isEmpty()) return ArrayList()
        // A query with extraTypes and no season or episode is matched as "general" instead of its
        // own type.
        val isGeneral = query["extraTypes"] != null && query["season"] == null && query["episode"] == null
        val isAnime = query["isAnime"] as? Boolean == true || type == "anime"
        val context = HashMap<String, Any?>()
        context["type"] = if (isGeneral) "general" else type
        context["title"] = title
        context["year"] = query["year"]
        context["season"] = query["season"]
        context["episode"] = query["episode"]
        context["episodeTitle"] = query["episodeTitle"]
        context["absoluteNumber"] = query["absoluteNumber"]
        context["isAnime"] = isAnime
        context["alternativeTitles"] = query["alternativeTitles"]
        context["imdbId"] = query["imdbId"]
        // Matching mode defaults to "strict" when the query gives none.
        context["mode"] = query["mode"] ?: "strict"
        // Only title and isPackage go to the matcher; results are paired back to sources by index.
        val candidates = sources.map { mapOf("title" to it["title"], "isPackage" to it["isPackage"]) }
        val results = BatchTitleMatcher.matchAll(candidates, context)
        val kept = ArrayList<MutableMap<String, Any?>>()
        for (i in sources.indices) {
            // A source with no result at its index is dropped.
            val res = results.getOrNull(i) ?: continue
            if (res["matched"] as? Boolean != true) continue
            if (res["isSeasonPack"] as? Boolean == true) {
                // Mutates the shared source map, so the package flag is also present in the list
                // that is returned and cached.
                sources[i]["isPackage"] = true
            }
            kept.add(sources[i])
        }
        return kept
    }

    /**
     * Returns early, leaving the source unchanged, when it has no sub page URL or the fetch yields
     * null. Failures other than cancellation are swallowed, so a hash already set stays in place.
     */
    private suspend fun enrichOne(source: MutableMap<String, Any?>) {
        try {
            val subUrl = source["subPageUrl"] as? String ?: return
            val pageHtml = PageFetcher.fetch(subUrl) ?: return
            val hash = MagnetLinks.extractInfoHash(pageHtml)
            // The hash is written only when one is extracted, so an existing value is never
            // cleared.
            if (hash != null) source["hash"] = hash
            // The link found on the sub page becomes the source URL. Magnet links are rebuilt
            // together with the title.
            var url = pageHtml
            if (url.startsWith("magnet:")) {
                url = MagnetLinks.buildMagnet(url, source["title"] as? String)
            }
            source["url"] = url
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Fetches sub pages in batches of five and awaits each batch before the next, so at most five
     * fetches run at once; 12 pending sources run as 5, 5 and 2.
     */
    private suspend fun fetchSubPages(sources: List<MutableMap<String, Any?>>) {
        // Only sources without a hash that point to a sub page need fetching
        val pending = sources.filter { r ->
            val subUrl = r["subPageUrl"] as? String
            val hash = r["hash"] as? String
            (hash == null || hash.isEmpty()) && subUrl != null && subUrl.isNotEmpty()
        }
        if (pending.isEmpty()) return
        for (chunk in pending.chunked(5)) {
            coroutineScope {
                chunk.map { async(Dispatchers.IO) { enrichOne(it) } }.awaitAll()
            }
        }
    }

    /**
     * Builds requests, checks the task cache, fetches each request, deduplicates, fetches sub
     * pages, deduplicates again, then filters, enriches and sorts. The result is cached only when
     * every request succeeded.
     */
    private suspend fun scrapeOne(
        task: Task,
        token: String,
        languages: List<String>
    ): OneResult {
        val provider = task.provider
        val query = task.query
        val providerName = task.providerName
        val requests = SearchUrlBuilder.buildRequests(provider, query, token)
        // With no requests there is nothing to fetch; an empty result with total 0 is returned and
        // not cached.
        if (requests.isEmpty()) return OneResult(emptyList(), 0, emptyMap(), 0L)
        val cacheKey = scrapeCacheKey(providerName, query, requests)
        val cached = taskCache[cacheKey]
        // Languages are not part of the cache key, so the copies are re-sorted with this call's
        // preferred languages. Copying keeps the cached maps from being changed by the caller.
        if (cached != null && System.currentTimeMillis() - cached.ts < CACHE_TTL_MS) {
            val copies = cached.sources.map<Map<String, Any?>, MutableMap<String, Any?>> { src -> LinkedHashMap(src) }.toMutableList()
            sortSources(copies, languages)
            Log.i("WakoStreamParser", "[helios-perf][native] $providerName CACHE HIT kept=${copies.size} type=${query["type"]}")
            // Cache hits return empty timing, so the values in the log line in scrapeAll come out
            // as null.
            return OneResult(copies, cached.total, emptyMap(), 0L)
        }
        val baseUrl = provider["base_url"] as? String ?: ""
        // Timeout defaults to 15000 ms when the provider gives none or a non-number.
        val timeoutMs = (provider["timeout_ms"] as? Number)?.toLong() ?: 15000L
        val fallbackUrls = (provider["fallback_urls"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val timeToWaitMs = (provider["time_to_wait_between_each_request_ms"] as? Number)?.toLong()
        val timeToWaitOnTooManyRequestsMs = (provider["time_to_wait_on_too_many_request_ms"] as? Number)?.toLong()
        val responseType = provider["response_type"] as? String ?: ""
        @Suppress("UNCHECKED_CAST")
        val jsonFormat = provider["json_format"] as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val htmlParser = provider["html_parser"] as? Map<String, Any?>
        val sourceIsInSubPage = provider["source_is_in_sub_page"] as? Boolean == true
        // Any html_parser config selects text parsing; otherwise the response is parsed as JSON.
        val parserType = if (htmlParser != null) "text" else "json"
        val allResults = ArrayList<MutableMap<String, Any?>>()
        val httpStart = System.currentTimeMillis()
        var hadError = false
        // Requests run one after another within a task; concurrency comes only from running tasks
        // in parallel.
        for (req in requests) {
            // POST requests share the bare base URL, so the body is part of the key.
            val key = "$providerName|${req.url}|${req.body.orEmpty()}"
            val fetchResult = fetchWithRetry(
                key, req, baseUrl, fallbackUrls,
                responseType, parserType, providerName,
                jsonFormat, htmlParser, sourceIsInSubPage,
                timeoutMs, timeToWaitMs, timeToWaitOnTooManyRequestsMs
            )
            // A failed request is skipped and the others still contribute, but hadError stops this
            // partial result from going into the task cache.
            if (fetchResult == null) {
                hadError = true
                continue
            }
            // Copies each map so later mutation by sub page enrichment, matching and tagging does
            // not alter the maps held in the response cache.
            allResults.addAll(fetchResult.map { LinkedHashMap(it) })
        }
        val httpMs = System.currentTimeMillis() - httpStart
        var results = dedupeByHash(allResults)
        val subPageStart = System.currentTimeMillis()
        fetchSubPages(results)
        val subPageMs = System.currentTimeMillis() - subPageStart
        // Sub pages may have filled in hashes, so deduplicate again
        results = dedupeByHash(results)
        // Total counts sources after both deduplications but before title filtering.
        val total = results.size
        var titleMs = 0L
        var enrichMs = 0L
        // The timing variables are assigned inside the permit block and read after it returns.
        val matched = mutex.withPermit {
            val titleStart = System.currentTimeMillis()
            val filtered = filterByTitle(results, query, provider, providerName)
            titleMs = System.currentTimeMillis() - titleStart
            val enrichStart = System.currentTimeMillis()
            enrichSources(filtered)
            enrichMs = System.currentTimeMillis() - enrichStart
            filtered
        }
        val sortStart = System.currentTimeMillis()
        sortSources(matched, languages)
        val sortMs = System.currentTimeMillis() - sortStart
        val timing = mapOf(
            "http" to httpMs,
            "subPages" to subPageMs,
            "titleMatch" to titleMs,
            "sort" to sortMs
        )
        // Stores the list as sorted for this call's languages; hits re-sort it anyway.
        if (!hadError) putTaskCache(cacheKey, matched, total)
        return OneResult(matched, total, timing, enrichMs)
    }

    /**
     * Joins the provider name, each request URL followed by a comma, and the query fields,
     * separated by "|". Absent fields append as "null", and extraTypes contributes only whether it
     * is present.
     */
    private fun scrapeCacheKey(
        providerName: String,
        query: Map<String, Any?>,
        requests: List<SearchUrlBuilder.HeliosRequest>
    ): String {
        val builder = StringBuilder()
        builder.append(providerName)
        builder.append('|')
        for (req in requests) {
            builder.append(req.url)
            builder.append(',')
        }
        return builder.append('|').append(query["type"]).append('|').append(query["title"]).append('|')
            .append(query["search"]).append('|').append(query["year"]).append('|').append(query["season"])
            .append('|').append(query["episode"]).append('|').append(query["episodeTitle"]).append('|')
            .append(query["absoluteNumber"]).append('|').append(query["isAnime"]).append('|')
            .append(query["imdbId"]).append('|').append(query["originalTitle"]).append('|')
            .append(query["mode"]).append('|').append(query["extraTypes"] != null).append('|')
            .append(query["alternativeTitles"]).toString()
    }

    /**
     * Expects lowercase filter tags. A "multi" tag scores filterTags.size + 1, which ranks above a
     * source matching every preferred language: with filter ["fr", "en"], tags ["MULTI"] score 3
     * and ["FR"] score 1. An empty filter or a non-list value scores 0.
     */
    private fun countMatchingTags(tags: Any?, filterTags: List<String>): Int {
        if (filterTags.isEmpty()) return 0
        if (tags !is List<*>) return 0
        val tagList = tags.filterIsInstance<String>()
        if (tagList.isEmpty()) return 0
        val lowerTags = tagList.map { it.lowercase(Locale.ROOT) }
        if (lowerTags.contains("multi")) return filterTags.size + 1
        return filterTags.count { lowerTags.contains(it) }
    }

    /**
     * A null quality is treated as "unknown" and ranks 0.
     */
    private fun qualityRank(q: String?): Int {
        val key = q?.lowercase(Locale.ROOT) ?: "unknown"
        return qualityRanks[key] ?: 0
    }

    /**
     * A valid cached response is returned as the same list object without copying, so callers must
     * copy before mutating. Otherwise tries up to three times with no delay added here, caches the
     * first successful parse, even an empty one, and returns null after three failures.
     */
    private suspend fun fetchWithRetry(
        key: String,
        request: SearchUrlBuilder.HeliosRequest,
        baseUrl: String,
        fallbackUrls: List<String>,
        responseType: String,
        parserType: String,
        providerName: String,
        jsonFormat: Map<String, Any?>?,
        htmlParser: Map<String, Any?>?,
        sourceIsInSubPage: Boolean,
        timeoutMs: Long,
        timeToWaitMs: Long?,
        timeToWaitOnTooManyRequestsMs: Long?
    ): List<MutableMap<String, Any?>>? {
        // Check cache first
        val cached = cache[key]
        if (isCacheValid(cached)) return cached!!.sources
        var lastErr: Exception? = null
        for (attempt in 0 until 3) {
            try {
                val fetchRes = UrlFetcher.fetchFromMirrors(
                    request.url, request.method, request.body,
                    baseUrl, fallbackUrls, responseType,
                    timeoutMs, timeToWaitMs, timeToWaitOnTooManyRequestsMs
                )
                val sources = TorrentSearchParser.parseResponse(
                    fetchRes.body, parserType, providerName, jsonFormat, htmlParser,
                    fetchRes.baseUrl, sourceIsInSubPage
                ).map { LinkedHashMap(it) }
                putCache(key, sources)
                return sources
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastErr = e
            }
        }
        Log.w("WakoStreamParser", "[NATIVE] all fetch attempts failed for $providerName ${request.url}: ${lastErr?.message}")
        return null
    }

    /**
     * Splits sources into about threadCount chunks so each map is written by only one coroutine.
     * With n = 10 and 4 processors, chunkSize is ceil(10 / 4) = 3, giving chunks of 3, 3, 3 and 1.
     */
    private suspend fun enrichSources(sources: List<MutableMap<String, Any?>>) {
        val n = sources.size
        if (n == 0) return
        val processors = Runtime.getRuntime().availableProcessors()
        val threadCount = maxOf(processors, 2)
        val chunkSize = maxOf((n + threadCount - 1) / threadCount, 1)
        val chunks = sources.chunked(chunkSize)
        coroutineScope {
            chunks.map { chunk ->
                async(Dispatchers.Default) {
                    for (source in chunk) {
                        // A missing title is passed as an empty string, so every source still gets
                        // languages and metadata entries.
                        val title = source["title"] as? String ?: ""
                        source["languages"] = LanguageDetector.detectLanguages(title)
                        source["metadata"] = ReleaseInfoParser.parseTags(title)
                    }
                }
            }.awaitAll()
        }
    }

    // Orders by preferred languages, then quality, seeds and size, all descending
    private fun sortSources(sources: MutableList<MutableMap<String, Any?>>, languages: List<String>) {
        // Each comparator calls the previous one and only breaks its ties, so sizeCmp applies the
        // full order: languages, quality, seeds, size.
        val languageCmp = object : Comparator<MutableMap<String, Any?>> {
            override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int {
                // Passing b before a makes the order descending; the same holds for every
                // comparator below.
                return compareValues(countMatchingTags(b["languages"], languages), countMatchingTags(a["languages"], languages))
            }
        }
        val qualityCmp = object : Comparator<MutableMap<String, Any?>> {
            override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int {
                val c = languageCmp.compare(a, b)
                if (c != 0) return c
                return compareValues(qualityRank(b["quality"] as? String), qualityRank(a["quality"] as? String))
            }
        }
        val seedCmp = object : Comparator<MutableMap<String, Any?>> {
            override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int {
                val c = qualityCmp.compare(a, b)
                if (c != 0) return c
                // Missing or non-numeric seeds count as 0, and fractional values are truncated by
                // toInt.
                val seedsA = (a["seeds"] as? Number)?.toInt() ?: 0
                val seedsB = (b["seeds"] as? Number)?.toInt() ?: 0
                return compareValues(seedsB, seedsA)
            }
        }
        val sizeCmp = object : Comparator<MutableMap<String, Any?>> {
            override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int {
                val c = seedCmp.compare(a, b)
                if (c != 0) return c
                // Missing or non-numeric sizes count as 0 and so sort last among otherwise equal
                // sources.
                val sizeA = (a["size"] as? Number)?.toLong() ?: 0L
                val sizeB = (b["size"] as? Number)?.toLong() ?: 0L
                return compareValues(sizeB, sizeA)
            }
        }
        // sortWith is stable, so sources that are equal on every key keep their relative order.
        sources.sortWith(sizeCmp)
    }
}
