/*
 * Decides whether a release title fits a wanted season and, optionally, a wanted episode.
 * matchesSeason reads the first season and episode tags from the lowercased title. When the season
 * is absent or differs, it tries season ranges, season lists, pack wording and a year span. When
 * the season agrees, it narrows by episode through parseEpisodeRange. Per-season and per-year
 * regexes are built on demand and kept in three small caches, each guarded by the object's lock.
 */
package app.fetch

object SeasonEpisodeMatcher {

    data class EpisodeRange(
        val start: Int,
        val end: Int
    )

    /**
     * Takes the first s or season directly before one or two digits, with no word boundary, so
     * "show.s02e05" yields 02, read as season 2.
     */
    private val SEASON_PATTERN = Regex("(?:s|season\\s*)(\\d{1,2})", RegexOption.IGNORE_CASE)
    /**
     * Takes the first e directly before one to three digits, optionally after an sNN prefix, so
     * "s02e05" yields 5.
     */
    private val EPISODE_PATTERN = Regex("(?:s\\d{1,2}[. ]?)?e(\\d{1,3})", RegexOption.IGNORE_CASE)
    /**
     * The lookahead rejects an end number followed by p or i, so "ep 1-720p" is not a range. The
     * lookbehind keeps the e ending a word from starting one, so "complete 2010-2015" is not either.
     */
    private val EPISODE_RANGE_PATTERN = Regex(
        "(?<!\\p{L})(?:e|eps?|episodes?|épisodes?)\\s?(\\d+)\\s?[-]\\s?(?:e|eps?|episodes?|épisodes?)?\\s?(\\d+)(?!\\d*[pi])",
        RegexOption.IGNORE_CASE
    )
    /**
     * Captures both ends of a span such as "s01-s03" or "season 1 to 4"; t is also accepted as a
     * season prefix.
     */
    private val SEASON_RANGE_PATTERN = Regex(
        "\\b(?:s|season|seasons|t)\\s?(\\d{1,2})\\s?(?:-|to|thru|&|and)\\s?(?:s|season)?\\s?(\\d{1,2})",
        RegexOption.IGNORE_CASE
    )
    /**
     * A listed number followed by another digit is no season, so "s1 1080p" is no list of 1 and 10.
     */
    private val SEASON_LIST_PATTERN = Regex(
        "\\b(?:s|season|seasons|tv)\\s?(\\d{1,2}(?:\\s?(?:,|&|\\+|and|to|\\s)\\s?(?:s|season\\s?)?\\d{1,2}(?!\\d))+)",
        RegexOption.IGNORE_CASE
    )
    private val DIGITS_PATTERN = Regex("\\d+")

    /**
     * Keyed by season or year number; insertion order makes the first key the oldest when a cache
     * is trimmed.
     */
    private val seasonPatternCache = LinkedHashMap<Int, Regex>()
    private val seasonEpisodeCache = LinkedHashMap<Int, Regex>()
    private val yearRangeCache = LinkedHashMap<Int, Regex>()

    /**
     * Returns false for a season of 0 or below. year only feeds the final year-span fallback, and
     * episode only narrows once the title's season equals the wanted one.
     */
    fun matchesSeason(releaseTitle: String, season: Int, year: Int?, episode: Int?): Boolean {
        if (season <= 0) return false
        val titleLower = releaseTitle.lowercase()

        val seasonMatch = SEASON_PATTERN.find(titleLower)
        val seasonStr = seasonMatch?.groupValues?.getOrNull(1)
        val seasonInTitle = seasonStr?.toIntOrNull()

        val episodeMatch = EPISODE_PATTERN.find(titleLower)
        val episodeStr = episodeMatch?.groupValues?.getOrNull(1)
        val episodeInTitle = episodeStr?.toIntOrNull()

        /**
         * A range or list can still hold the wanted season. For example, "show s01-s03" with
         * season 2: SEASON_PATTERN reads 1, the range gives 1..3, and the method returns true.
         */
        if (seasonInTitle == null || seasonInTitle != season) {
            // Check for season ranges (S01-S03)
            val rangeMatch = SEASON_RANGE_PATTERN.find(titleLower)
            if (rangeMatch != null) {
                // Missing ends become 0, and min/max make a reversed span such as s05-s02 cover 2
                // through 5.
                val start = rangeMatch.groupValues.getOrNull(1)?.toIntOrNull() ?: 0
                val end = rangeMatch.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
                val minBound = minOf(start, end)
                val maxBound = maxOf(start, end)
                if (minBound <= season && season <= maxBound) {
                    return true
                }
            }

            // Check for season lists (S01 S02 S03)
            val listMatch = SEASON_LIST_PATTERN.find(titleLower)
            if (listMatch != null) {
                // Every digit run in the captured list counts as a season, so "s1 s2 s3" yields
                // [1, 2, 3].
                val listStr = listMatch.groupValues.getOrNull(1) ?: ""
                val digitsMatches = DIGITS_PATTERN.findAll(listStr)
                val seasons = digitsMatches.mapNotNull { it.value.toIntOrNull() }.toList()
                if (season in seasons) {
                    return true
                }
            }

            // A different season in the title never matches
            if (seasonInTitle != null && seasonInTitle != season) {
                return false
            }

            // Check season pack patterns
            val seasonPat = seasonPattern(season)
            if (seasonPat.containsMatchIn(titleLower) && !seasonEpisodePattern(season).containsMatchIn(titleLower)) {
                return true
            }

            // These are substring checks anywhere in the title. For example, "show complete 1080p"
            // has no season tag and is accepted for any wanted season.
            val seasonPackIndicators = listOf("complete", "komplet", "integrale", "full series", "all seasons", "collection")
            if (seasonPackIndicators.any { it in titleLower } || ("pack" in titleLower && "episode pack" !in titleLower)) {
                return true
            }

            // A span starting at the wanted year, such as "2010-2015", "2010/15" or "2010 -
            // present", is accepted.
            if (year != null) {
                val yearPat = yearRangePattern(year)
                if (yearPat.containsMatchIn(titleLower)) {
                    return true
                }
            }

            return false
        }

        // Season matches, check episode
        val partialRange = parseEpisodeRange(releaseTitle)
        /**
         * For example, "Show S01E01-E05" with season 1 and episode 3 gives the range 1..5 and
         * returns true.
         */
        if (partialRange != null && episode != null) {
            return episode in partialRange.start..partialRange.end
        }
        /**
         * So "show s01e03" returns false even for episode 3, while a range title with no wanted
         * episode returns true.
         */
        if (episodeInTitle != null) {
            // A specific episode in the title only matches when it is part of a range
            return partialRange != null
        }
        /**
         * The same season with no episode tag or range, as in "show s01 1080p", counts as a
         * full-season match.
         */
        return true
    }

    /**
     * Runs on the original-case title and relies on the pattern's case flag. It returns null when
     * no range is found and orders the ends, so "e05-e02" gives 2..5.
     */
    fun parseEpisodeRange(releaseTitle: String): EpisodeRange? {
        val match = EPISODE_RANGE_PATTERN.find(releaseTitle) ?: return null
        val start = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        val end = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
        return EpisodeRange(minOf(start, end), maxOf(start, end))
    }

    /**
     * The cache builders are synchronized on the object; once 32 entries exist, the oldest
     * inserted key is dropped before the new one is added.
     */
    @Synchronized
    private fun seasonPattern(season: Int): Regex {
        seasonPatternCache[season]?.let { return it }
        // 0? lets both "s2" and "s02" match season 2, and the closing \b keeps season 2 from
        // matching "s20".
        val pattern = Regex("\\b(?:s|season\\s*)0?$season\\b", RegexOption.IGNORE_CASE)
        if (seasonPatternCache.size >= 32) {
            seasonPatternCache.remove(seasonPatternCache.keys.first())
        }
        seasonPatternCache[season] = pattern
        return pattern
    }

    @Synchronized
    private fun seasonEpisodePattern(season: Int): Regex {
        seasonEpisodeCache[season]?.let { return it }
        // Matches an episode tag for this season, such as "s02e07" or "s2.e7".
        val pattern = Regex("\\bs0?$season[ .]?e\\d+", RegexOption.IGNORE_CASE)
        if (seasonEpisodeCache.size >= 32) {
            seasonEpisodeCache.remove(seasonEpisodeCache.keys.first())
        }
        seasonEpisodeCache[season] = pattern
        return pattern
    }

    @Synchronized
    private fun yearRangePattern(year: Int): Regex {
        yearRangeCache[year]?.let { return it }
        // The end may be a four-digit 20xx year, two digits, or the word present.
        val pattern = Regex("$year\\s?[-–—/]\\s?(?:20\\d{2}|\\d{2}|present)", RegexOption.IGNORE_CASE)
        if (yearRangeCache.size >= 32) {
            yearRangeCache.remove(yearRangeCache.keys.first())
        }
        yearRangeCache[year] = pattern
        return pattern
    }
}
