package app.fetch

/**
 * Splits a release name into title, year, season and episode. The title is the text before the
 * earliest year, season, episode or quality marker.
 */
object ReleaseTitleParser {

    data class Parsed(
        val title: String?,
        val year: Int?,
        val season: Int?,
        val episode: Int?
    )

    // Quality patterns - used to find where quality info starts (and cut off)
    private val qualityPatterns = listOf(
        Regex("\\b([0-9]{3,4}[pi])\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(4k|FHD|UHD)\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(REMUX|BluRay|BDRip|BRRip|WEB-?DL|WEB-?Rip|HDTV|DVDRip|HDRip|HDCAM|CAM)\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(x264|h264|x265|h265|HEVC|AVC|XviD|DivX)\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(REPACK|RERIP|PROPER|EXTENDED|REMASTERED)\\b", RegexOption.IGNORE_CASE),
        Regex("\\b(MULTi|MULTI|FRENCH|TRUEFRENCH|VOSTFR|SUBFRENCH|ITA|ITALIAN|GERMAN|RUS|JPN|ENG|VFF)\\b")
    )

    // Season patterns
    private val seasonPatterns = listOf(
        Regex("([0-9]{1,2})xall", RegexOption.IGNORE_CASE),
        Regex("S([0-9]{1,2}) ?E[0-9]{1,2}", RegexOption.IGNORE_CASE),
        Regex("([0-9]{1,2})x[0-9]{1,2}"),
        Regex("(?:Saison|Season)[. _-]?([0-9]{1,2})", RegexOption.IGNORE_CASE),
        Regex("S([0-9]{1,2})(?![0-9])", RegexOption.IGNORE_CASE)
    )

    // Episode patterns (including absolute episode numbers for anime)
    private val episodePatterns = listOf(
        Regex("S[0-9]{1,2} ?E([0-9]{1,5})", RegexOption.IGNORE_CASE),
        Regex("[0-9]{1,2}x([0-9]{1,5})"),
        Regex("[eé]p(?:isode)?[. _-]?([0-9]{1,5})", RegexOption.IGNORE_CASE)
    )

    // Year pattern - must not be at the start of the string
    private val yearPattern = Regex("(?!^)[(\\[]?((?:19[0-9]|20[012])[0-9])[)\\]]?")

    /**
     * Parses a torrent title to extract movie/TV show metadata.
     *
     * Examples:
     * - "Movie.2010.1080p.BluRay.H.264-GROUP" -> Parsed("Movie", 2010, null, null)
     * - "Show.S01E01.1080p.WEB.H264-GROUP" -> Parsed("Show", null, 1, 1)
     */
    fun parse(input: String): Parsed {
        /**
         * Each marker found below can only move endIndex left, so the title stops at the earliest
         * marker whatever the check order.
         */
        var endIndex = input.length

        // Look for year
        val yearMatch = yearPattern.find(input)
        /**
         * Accepts 1900–2029 only. (?!^) keeps a year at the very start inside the title. The match
         * can begin at "(", so "Movie (2010)" is cut before the bracket.
         */
        val year = yearMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
        yearMatch?.let {
            if (it.range.first < endIndex) {
                endIndex = it.range.first
            }
        }

        // Look for season number (first pattern that matches)
        val seasonMatch = findFirstMatch(input, seasonPatterns)
        /**
         * findFirstMatch goes by pattern order, not position: "1xall" outranks an SxxEyy
         * elsewhere, and a bare "S01" is tried last.
         */
        val season = seasonMatch?.second?.groupValues?.getOrNull(1)?.toIntOrNull()
        seasonMatch?.let {
            if (it.first < endIndex) {
                endIndex = it.first
            }
        }

        // Look for episode number (first pattern that matches)
        val episodeMatch = findFirstMatch(input, episodePatterns)
        /**
         * Up to five digits allows absolute episode numbers such as "Ep 1052".
         */
        val episode = episodeMatch?.second?.groupValues?.getOrNull(1)?.toIntOrNull()
        episodeMatch?.let {
            if (it.first < endIndex) {
                endIndex = it.first
            }
        }

        // Look for quality indicators
        for (pattern in qualityPatterns) {
            // The language pattern has no IGNORE_CASE, so a lowercase word such as "ita" or "eng"
            // never cuts the title.
            val match = pattern.find(input)
            if (match != null && match.range.first >= 0 && match.range.first < endIndex) {
                endIndex = match.range.first
            }
        }

        // Extract the title portion
        val title = if (endIndex > 0 && endIndex <= input.length) {
            // A marker at index 0, as in "S01E01.Show", leaves endIndex 0, so the whole input is
            // used instead of an empty title.
            input.substring(0, endIndex)
        } else {
            input
        }

        /**
         * An empty cleaned title becomes null.
         */
        return Parsed(
            title = cleanTitle(title).takeIf { it.isNotEmpty() },
            year = year,
            season = season,
            episode = episode
        )
    }

    /**
     * Example: "Movie.2010.1080p.BluRay" is cut to "Movie." and becomes "Movie".
     */
    private fun cleanTitle(raw: String): String {
        var title = raw
        // Replace dots used as word separators when the title has no spaces
        if (!title.contains(' ') && title.contains('.')) {
            // Dots stay when the title already has spaces, as in "Mr. Robot".
            title = title.replace('.', ' ')
        }
        // Replace underscores
        title = title.replace('_', ' ')
        // Remove trailing separators
        title = title.replace(Regex("([(_]|- )$"), "")
        // "Show - S01E01" is cut to "Show - ". The trailing "- " is removed above and the space
        // here, giving "Show".
        return title.trim()
    }

    /**
     * Returns the start index and match of the first pattern in list order that matches anywhere,
     * or null when none do.
     */
    private fun findFirstMatch(input: String, patterns: List<Regex>): Pair<Int, MatchResult>? {
        for (pattern in patterns) {
            val match = pattern.find(input)
            if (match != null) {
                return match.range.first to match
            }
        }
        return null
    }
}
