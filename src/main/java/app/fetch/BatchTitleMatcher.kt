/*
 * Cleans release titles and decides, for a batch of them, whether each one matches a requested
 * movie, episode or season. `matchAll` reads the options map once and builds at most one matcher
 * closure from `TitleMatcher`. It also builds a keyword set from the requested title and its
 * alternatives. The items are split into chunks that run in parallel on the default dispatcher. In
 * each chunk, `matchTitle` cleans the title, rejects it early when no keyword occurs in it, and
 * otherwise asks the active matcher. Each item yields a map holding matched, isSeasonPack and
 * matchReason, and results keep the input order.
 */
package app.fetch

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.text.Normalizer
import java.util.Locale

object BatchTitleMatcher {

    /**
     * Used only to split text that is already lowercased and accent-stripped, so any character
     * outside a-z and 0-9 acts as a separator.
     */
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    /**
     * Removes the combining marks that NFD decomposition leaves behind.
     */
    private val DIACRITICS = Regex("\\p{InCombiningDiacriticalMarks}+")

    // Leading file/folder/media icon followed by whitespace
    private val ICON_PREFIX = Regex("^[\ud83d\udcc4\ud83d\udcc1\ud83d\udcc2\ud83c\udf9e\ud83d\udcfa\ud83d\udce5]\\s+")
    // "www.site - " at the start of a title
    private val LEADING_SITE = Regex("^\\s*www\\.[^\\s]+\\s*[-\u2014\u2013]\\s*", RegexOption.IGNORE_CASE)
    // "www.site - " anywhere in a title
    private val INLINE_SITE = Regex("\\bwww\\.[^\\s]+\\s+[-\u2014\u2013]\\s+", RegexOption.IGNORE_CASE)
    // Trailing " \u2508\u27a4 ..." annotation
    private val ARROW_SUFFIX = Regex("\\s+\u2508\u27a4\\s+.*$")

    // ═══════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ═══════════════════════════════════════════════════════════════════════

    /** Removes icon prefixes, site-name prefixes and trailing arrow annotations from a release title. */
    fun cleanTitle(raw: String): String {
        if (raw.isEmpty()) return raw
        val withoutIcon = ICON_PREFIX.replace(raw, "")
        val withoutLeadingSite = LEADING_SITE.replace(withoutIcon, "")
        // Replaced with a space rather than nothing, so the words on either side of the removed
        // site name stay apart.
        val withoutInlineSite = INLINE_SITE.replace(withoutLeadingSite, " ")
        val cleaned = ARROW_SUFFIX.replace(withoutInlineSite, "")
        // Nothing was replaced: return the input untouched
        if (cleaned === raw) return raw
        // Trimming clears the space left by the inline replacement and any whitespace that ended
        // up at the edges.
        return cleaned.trim()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // KEYWORD HELPERS (pre-filtering)
    // ═══════════════════════════════════════════════════════════════════════

    private fun buildKeywords(title: String, altTitles: Map<String, String>?): MutableSet<String> {
        // Example: "Le Fabuleux Destin d'Amélie" gives fabuleux, destin and amelie, while "le" and
        // "d" are too short to keep.
        val keywords = HashSet<String>()
        addKeywords(title, keywords)
        // Only the values of the alternative titles feed keywords; their keys are ignored.
        altTitles?.values?.forEach { addKeywords(it, keywords) }
        return keywords
    }

    private fun addKeywords(text: String, out: MutableSet<String>) {
        if (text.isEmpty()) return
        val clean = stripAccents(text.lowercase(Locale.ROOT))
        for (token in clean.split(NON_ALNUM)) {
            // Tokens under three characters are dropped because such short pieces would match
            // almost any title as substrings.
            if (token.length >= 3) out.add(token)
        }
    }

    private fun stripAccents(s: String): String {
        // NFD splits a letter like é into e plus a combining accent, which DIACRITICS then strips.
        val normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
        return DIACRITICS.replace(normalized, "")
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SINGLE-TITLE MATCHING
    // ═══════════════════════════════════════════════════════════════════════

    private fun matchTitle(
        item: Map<String, Any?>,
        movieMatcher: ((String) -> Boolean)?,
        episodeMatcher: ((String) -> TitleMatcher.MatchResult)?,
        seasonMatcher: ((String) -> TitleMatcher.MatchResult)?,
        keywords: Set<String>,
    ): Map<String, Any?> {
        // A missing or non-string title becomes empty, and an empty title fails the pre-filter
        // whenever keywords exist.
        val rawTitle = item["title"] as? String ?: ""
        val title = cleanTitle(rawTitle)
        val isSeasonPackIn = (item["isPackage"] as? Boolean) ?: false

        // Timing starts after cleaning, and early pre-filter rejections return before the
        // slow-call check.
        val start = System.nanoTime()

        // Fast keyword pre-filter
        if (keywords.isNotEmpty()) {
            val lower = stripAccents(title.lowercase(Locale.ROOT))
            // This is a plain substring test, so "destin" also hits "destiny", and one keyword is
            // enough to pass.
            val hasMatch = keywords.any { kw -> lower.contains(kw) }
            if (!hasMatch) {
                val reason = if (movieMatcher != null) "Movie Mismatch" else "Episode Mismatch"
                return mapOf(
                    "matched" to false,
                    "isSeasonPack" to isSeasonPackIn,
                    "matchReason" to reason,
                )
            }
        }

        // Given how `matchAll` builds the matchers, at most one of the three is non-null, so the
        // order here only decides which one runs.
        val res: Map<String, Any?> = when {
            movieMatcher != null -> {
                val ok = movieMatcher(title)
                mapOf(
                    "matched" to ok,
                    "isSeasonPack" to isSeasonPackIn,
                    "matchReason" to if (ok) "Movie Match" else "Movie Mismatch",
                )
            }

            episodeMatcher != null -> {
                val r = episodeMatcher(title)
                mapOf(
                    "matched" to r.matched,
                    "isSeasonPack" to (r.isSeasonPack || isSeasonPackIn),
                    "matchReason" to when {
                        r.matched && r.isSeasonPack -> "Season Pack Match"
                        r.matched -> "Episode Match"
                        else -> "Episode Mismatch"
                    },
                )
            }

            seasonMatcher != null -> {
                val r = seasonMatcher(title)
                mapOf(
                    "matched" to r.matched,
                    "isSeasonPack" to (r.matched || isSeasonPackIn),
                    "matchReason" to r.matchReason,
                )
            }

            else -> mapOf(
                "matched" to true,
                "isSeasonPack" to isSeasonPackIn,
                "matchReason" to "Default Accept",
            )
        }

        // Integer division truncates to whole milliseconds, so a 49.9 ms call counts as 49 and is
        // not logged.
        val elapsed = (System.nanoTime() - start) / 1_000_000
        if (elapsed >= 50) {
            Log.w("WakoStreamParser", "[NATIVE][SLOW] ${elapsed}ms title=\"${title}\"")
        }

        return res
    }

    // ═══════════════════════════════════════════════════════════════════════
    // BATCH MATCHING (WITH COROUTINE-BASED PARALLELISM)
    // ═══════════════════════════════════════════════════════════════════════

    @Suppress("UNCHECKED_CAST")
    suspend fun matchAll(
        items: List<Map<String, Any?>>,
        options: Map<String, Any?>,
    ): List<Map<String, Any?>> = coroutineScope {
        // Parse options
        val type = (options["type"] as? String)?.lowercase(Locale.ROOT) ?: "general"
        val title = options["title"] as? String ?: ""
        val year = (options["year"] as? Number)?.toInt()
        val season = (options["season"] as? Number)?.toInt()
        val episode = (options["episode"] as? Number)?.toInt()
        val episodeTitle = options["episodeTitle"] as? String ?: ""
        val absoluteNumber = options["absoluteNumber"] as? String
        // When no isAnime flag is given, it is true only for type "anime".
        val isAnime = (options["isAnime"] as? Boolean) ?: (type == "anime")
        val imdbId = options["imdbId"] as? String
        val modeStr = (options["mode"] as? String)?.lowercase(Locale.ROOT)
        // Any mode other than "permissive", including a missing one, falls back to STRICT.
        val mode = if (modeStr == "permissive") TitleMatcher.MatchMode.PERMISSIVE
                   else TitleMatcher.MatchMode.STRICT
        // Entries whose value is not a String are dropped, and a missing or non-map option gives
        // null.
        val altTitles: Map<String, String>? =
            (options["alternativeTitles"] as? Map<String, Any?>)
                ?.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
                ?.toMap()

        // Build matchers once (closures capture config)
        val isAnimeLike = type == "anime" || type == "episode"
        // A missing season or episode is passed as 0.
        val episodeMatcher: ((String) -> TitleMatcher.MatchResult)? =
            if (isAnimeLike) TitleMatcher.createEpisodeMatcher(
                title, episodeTitle, season ?: 0, episode ?: 0,
                absoluteNumber, isAnime, altTitles, year, mode
            ) else null

        // For an unknown type such as "series" with season 2, no matcher gets built. The keyword
        // set is then empty, so every item comes back as Default Accept.
        val shouldUseTitleMatcher = when {
            type == "movie" -> true
            type == "season" || type == "episode" || type == "anime" -> false
            type == "general" -> true
            else -> season == null && episode == null
        }

        val titleMatcher: ((String) -> Boolean)? =
            if (shouldUseTitleMatcher) TitleMatcher.createTitleMatcher(
                title, year, imdbId, title, altTitles, mode
            ) else null

        val seasonMatcher: ((String) -> TitleMatcher.MatchResult)? =
            if (type == "season") TitleMatcher.createSeasonMatcher(
                title, season ?: 0, altTitles, year, title,
                mode, episode
            ) else null

        // Build keywords
        val keywords: Set<String> = if (titleMatcher == null && episodeMatcher == null &&
                           seasonMatcher == null || title.isBlank()) emptySet()
                       else buildKeywords(title, altTitles)

        // Coroutine-based parallelization
        val cpuCount = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        // This is ceiling division. Example: 10 items on 4 processors give a chunk size of 3,
        // which makes chunks of 3, 3, 3 and 1.
        val chunkSize = ((items.size + cpuCount - 1) / cpuCount).coerceAtLeast(1)

        // With no items the chunk list is empty, so no task is started and the result is an empty
        // list.
        val chunks = items.chunked(chunkSize)
        val deferreds = chunks.map { chunk ->
            async(Dispatchers.Default) {
                chunk.map { item ->
                    matchTitle(item, titleMatcher, episodeMatcher, seasonMatcher, keywords)
                }
            }
        }
        // `awaitAll` returns results in the order of the deferreds, so flattening keeps every
        // result at its input index.
        deferreds.awaitAll().flatten()
    }
}
