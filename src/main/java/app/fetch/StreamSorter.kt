/*
 * Orders stream maps by one of five named modes and picks a single best stream, reading keys such
 * as quality, sizeBytes, languages, addonId, isSeasonPack, providerCacheStatus and url.
 * sortStreams wraps compareByMode in a Comparator, which dispatches to one comparator per mode.
 * Each comparator chains the score helpers as successive tie-breakers. selectBest filters unusable
 * entries, sorts them with the default mode, then scans the result for a cached stream that ties
 * with the top pick. The object holds only the rank table taken from QualityDefs; everything else
 * is read from the maps.
 */
package app.fetch

/**
 * Stream sorting and selection.
 * Sort modes: default, quality, quality-asc, size, size-asc.
 */
object StreamSorter {
    /**
     * A quality key missing from this table ranks 0, the same as a stream with no quality at all.
     */
    private val QUALITY_RANKS = QualityDefs.ranks

    // ── Score helpers ────────────────────────────────────────────────────

    private fun qualityRank(s: Map<String, Any?>): Int {
        val q = s["quality"] as? String ?: return 0
        return QUALITY_RANKS[q] ?: 0
    }

    private fun sizeBytes(s: Map<String, Any?>): Long =
        (s["sizeBytes"] as? Number)?.toLong() ?: 0

    /**
     * A stream scores 1 if any provider reports "cached", or if it is a non-helios stream whose
     * url starts with "http" (which also matches https); otherwise it scores 0.
     */
    private fun cachedScore(s: Map<String, Any?>): Int {
        @Suppress("UNCHECKED_CAST")
        val providerStatus = s["providerCacheStatus"] as? Map<String, Any?>
        if (providerStatus?.values?.contains("cached") == true) return 1
        val addonId = s["addonId"] as? String ?: ""
        val url = s["url"] as? String
        if (addonId != "helios" && url != null && url.startsWith("http")) return 1
        return 0
    }

    /**
     * Helios season packs score 2 and other season packs score 1, so on a tie helios packs sort
     * ahead of other packs.
     */
    private fun seasonPackScore(s: Map<String, Any?>): Int {
        if (s["isSeasonPack"] as? Boolean != true) return 0
        val addonId = s["addonId"] as? String ?: ""
        if (addonId == "helios") return 2
        return 1
    }

    /**
     * The strongest flag wins regardless of tag order, so ["Dub", "Multi"] gives 0.75. "multi" and
     * "dual" match as substrings, while the dub words must match the whole lowercased tag.
     */
    private fun languageScore(langs: List<String>): Double {
        var multi = false
        var dual = false
        var dub = false
        for (lang in langs) {
            val lower = lang.lowercase()
            if (lower.contains("multi")) multi = true
            if (lower.contains("dual")) dual = true
            if (lower in setOf("dubbed", "dub", "dubs", "dubbing")) dub = true
        }
        return when {
            multi -> 0.75
            dual -> 0.7
            dub -> 0.6
            else -> 0.0
        }
    }

    // ── Comparators ──────────────────────────────────────────────────────

    private fun compareByQuality(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val qa = qualityRank(a)
        val qb = qualityRank(b)
        // Taking b minus a puts higher ranks first.
        if (qa != qb) return (qb - qa)
        val sa = seasonPackScore(a)
        val sb = seasonPackScore(b)
        if (sa != sb) return (sb - sa)
        return sizeBytes(b).compareTo(sizeBytes(a))
    }

    private fun compareByQualityAsc(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val qa = qualityRank(a)
        val qb = qualityRank(b)
        if (qa != qb) return (qa - qb)
        val sa = seasonPackScore(a)
        val sb = seasonPackScore(b)
        // The season-pack tie-break stays descending even in ascending mode, so packs still lead
        // within a rank.
        if (sa != sb) return (sb - sa)
        return sizeBytes(a).compareTo(sizeBytes(b))
    }

    private fun compareBySizeAsc(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return sizeBytes(a).compareTo(sizeBytes(b))
    }

    private fun compareBySizeDesc(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return sizeBytes(b).compareTo(sizeBytes(a))
    }

    private fun compareByDefault(a: Map<String, Any?>, b: Map<String, Any?>, languagePreference: List<String>?): Int {
        val pa = preferenceScore(a, languagePreference)
        val pb = preferenceScore(b, languagePreference)
        // Preference scores are doubles, so they are compared with compareTo in descending order
        // rather than subtracted.
        if (pa != pb) return pb.compareTo(pa)
        val qa = qualityRank(a)
        val qb = qualityRank(b)
        if (qa != qb) return (qb - qa)
        val ca = cachedScore(a)
        val cb = cachedScore(b)
        if (ca != cb) return (cb - ca)
        val sa = seasonPackScore(a)
        val sb = seasonPackScore(b)
        if (sa != sb) return (sb - sa)
        return sizeBytes(b).compareTo(sizeBytes(a))
    }

    private fun compareByMode(mode: String, languagePreference: List<String>?, a: Map<String, Any?>, b: Map<String, Any?>): Int {
        // An unknown mode returns 0 for every pair, and because sortedWith is stable, the input
        // order is kept.
        return when (mode) {
            "default" -> compareByDefault(a, b, languagePreference)
            "quality" -> compareByQuality(a, b)
            "quality-asc" -> compareByQualityAsc(a, b)
            "size" -> compareBySizeDesc(a, b)
            "size-asc" -> compareBySizeAsc(a, b)
            else -> 0
        }
    }

    // ── Public API ───────────────────────────────────────────────────────

    /**
     * Select the best stream from a list using default sort mode.
     * Drops streams without a URL and uncached helios streams that carry a video hash,
     * then sorts and returns the top pick, preferring cached streams with the same
     * language score and quality level.
     */
    fun selectBest(
        streams: List<Map<String, Any?>>,
        languagePreference: List<String>?
    ): Map<String, Any?>? {
        val usable = streams.filter { s ->
            val url = s["url"] as? String
            if (url.isNullOrEmpty()) return@filter false
            val addonId = s["addonId"] as? String ?: ""
            val isDebrid = s["isDebrid"] as? Boolean ?: false
            @Suppress("UNCHECKED_CAST")
            val behaviorHints = s["behaviorHints"] as? Map<String, Any?>
            val videoHash = (behaviorHints?.get("videoHash") as? String)
            // A stream is dropped only when it is a non-debrid helios stream with a non-empty
            // videoHash.
            !(addonId == "helios" && !isDebrid && !videoHash.isNullOrEmpty())
        }

        if (usable.isEmpty()) return null

        val ordered = sortStreams(usable, "default", languagePreference)
        val best = ordered.firstOrNull() ?: return null

        val bestLang = preferenceScore(best, languagePreference)
        val bestQuality = qualityRank(best)

        // Prefer a cached stream at the same quality
        for (s in ordered) {
            @Suppress("UNCHECKED_CAST")
            val providerStatus = s["providerCacheStatus"] as? Map<String, Any?>
            // The list is already ordered, so the first match is the highest-ranked cached
            // candidate; if best is itself cached, it is returned here.
            if (providerStatus?.values?.contains("cached") == true &&
                preferenceScore(s, languagePreference) == bestLang &&
                qualityRank(s) == bestQuality
            ) {
                return s
            }
        }

        return best
    }

    fun preferenceScore(stream: Map<String, Any?>, languagePreference: List<String>?): Double {
        @Suppress("UNCHECKED_CAST")
        val langs = stream["languages"] as? List<String> ?: emptyList()

        // Streams with no detected languages get 0.5. That is above unmatched streams (0.0) but
        // below any matched preference (at least 0.75) or any language flag (at least 0.6).
        if (langs.isEmpty()) return 0.5

        if (!languagePreference.isNullOrEmpty()) {
            var bestScore = 0.0
            for (lang in langs) {
                val idx = languagePreference.indexOf(lang)
                if (idx != -1) {
                    // Earlier preference entries score higher: with ["en", "fr", "de"], "en"
                    // scores 3 and "de" scores 1. The best score across the stream's languages is
                    // kept.
                    val score = (languagePreference.size - idx).toDouble()
                    if (score > bestScore) {
                        bestScore = score
                    }
                }
            }
            if (bestScore > 0) {
                // Check for multi penalty
                val isHelios = (stream["addonId"] as? String ?: "") == "helios"
                // A non-helios stream with more than four languages loses 0.25, but never drops
                // below 0.75. A score of 3 becomes 2.75, and a score of 1 becomes 0.75.
                if (langs.size > 4 && !isHelios) {
                    return maxOf(bestScore - 0.25, 0.75)
                }
                return bestScore
            }
        }

        // This line is reached when no preference list is given or none of the stream's languages
        // match it.
        val base = languageScore(langs)
        if (base > 0) return base
        return 0.0
    }

    fun sortStreams(
        streams: List<Map<String, Any?>>,
        mode: String,
        languagePreference: List<String>?
    ): List<Map<String, Any?>> {
        // An empty input returns the same list instance.
        if (streams.isEmpty()) return streams
        return streams.sortedWith(Comparator { a, b -> compareByMode(mode, languagePreference, a, b) })
    }
}
