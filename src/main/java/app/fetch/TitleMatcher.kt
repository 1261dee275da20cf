/*
 * Builds matcher closures that decide whether a release title string belongs to a wanted episode,
 * season or title, and report the result as a boolean or a MatchResult. Each factory
 * (createEpisodeMatcher, createSeasonMatcher, createTitleMatcher) does its query work once: it
 * gathers the title and alternative titles, builds word lists with tokenizeVariants and builds
 * number terms and regexes. The returned lambda then runs matchEpisode, matchSeason or
 * matchesTitle on every release. Those checks share a show-title guard (matchesShowTitle), an
 * in-order word search (containsWordsInOrder) and suffix matching (matchesTitleWords). They
 * compare against the raw lowercased release and against cleaned and normalized forms, which
 * TitleForms computes at most once per release. PERMISSIVE mode skips all of this and only tests
 * substrings of simplified titles.
 */
package app.fetch

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

object TitleMatcher {
    /**
     * Forms of one query that createTitleMatcher precomputes and matchesTitle reads. The cleaned
     * title and the word list have the year text removed, while the two broken forms are
     * normalizeTitle of the full query with the two apostrophe replacement literals the code
     * passes.
     */
    private data class Variants(
        val cleanedTargetTitle: String,
        val titleBroken1: String,
        val titleBroken2: String,
        val targetWordList: List<String>,
    )

    /**
     * PERMISSIVE makes every factory return a plain substring check over simplified titles, and
     * STRICT runs the full year, number, show-title and word-order checks.
     */
    enum class MatchMode {
        STRICT,
        PERMISSIVE,
    }

    /**
     * matched is the verdict. isSeasonPack is set only on season-level matches, and matchReason
     * carries one of the fixed strings used in this object, such as "Episode Match" or "Season
     * Mismatch".
     */
    data class MatchResult(
        val matched: Boolean,
        val isSeasonPack: Boolean = false,
        val matchReason: String = "",
    )

    /**
     * isStopWord consults these words so that they are not counted as unmatched title words in
     * matchesShowTitle and hasUnmatchedWords. With words such as "season" or "complete" in the
     * set, a release title that adds them still matches the bare show name.
     */
    private val stopWords = setOf(
        "",
        "",
        "and",
        "",
        "",
        "collection",
        "complete",
        "cour",
        "",
        "integrale",
        "komplet",
        "",
        "",
        "",
        "part",
        "",
        "saga",
        "season",
        "seasons",
        "series",
        "specials",
        "the",
        "",
        "",
        "",
        "volume",
    )

    private val apostrophePattern = Regex("")
    private val tagPattern = Regex("", RegexOption.IGNORE_CASE)
    private val spacePattern = Regex("")
    private val blankText = ""
    private val letterPattern = Regex("")
    private val spacesPattern = Regex("", RegexOption.IGNORE_CASE)
    private val trailingSpacePattern = Regex("")
    private val collapsePattern = Regex("")
    private val noisePattern = Regex("")
    private val punctuationPattern = Regex("")
    private val strippedCharsPattern = Regex("")
    private val prefixPattern = Regex("", RegexOption.IGNORE_CASE)
    private val groupPattern = Regex("")
    private val bracketPattern = Regex("")
    private val valuePattern = Regex("")
    private val episodePattern = Regex("", RegexOption.IGNORE_CASE)
    /**
     * When any of these source markers appears, toSearchableTitle yields an empty word, and
     * removeWord then returns the title untouched.
     */
    private val qualityPattern = Regex("\\b(?:cam|telesync|telecine|scr|screener)\\b", RegexOption.IGNORE_CASE)
    /**
     * Read only by the weak fallback in matchSeason. It needs a whole-word pack marker in the
     * release, such as "complete", "season" or "saga", before a season is accepted without
     * explicit numbers.
     */
    private val seasonPackPattern = Regex(
        "\\b(?:complete|komplett?|kompletny|int[eé]grale?s?|full[\\s._-]?series|" +
            "all[\\s._-]?seasons?|collection|seasons?|saisons?|staffeln?|temporadas?|saga|anthology|pack)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Takes the first episodePattern match and converts its first capture group. Null comes back
     * for null or empty input, no match, a missing group or a non-numeric group. matchEpisode
     * applies it to both the query title and the release title.
     */
    fun parseSeasonNumber(title: String?): Int? {
        if (title.isNullOrEmpty()) return null
        val match = episodePattern.find(title) ?: return null
        return match.groupValues.getOrNull(1)?.toIntOrNull()
    }

    fun normalizeTitle(title: String, apostropheReplacement: String = ""): String {
        // The ROOT locale keeps lowercasing independent of the device language. NFD splits
        // accented letters into base letter plus combining mark, so that strippedCharsPattern can
        // drop the marks.
        val decomposed = Normalizer.normalize(title.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        // The result is trimmed, so it never ends in a space. Callers that search with
        // space-terminated words append the trailing space themselves.
        return decomposed
            .replace(strippedCharsPattern, "")
            .replace("", apostropheReplacement)
            .replace("", apostropheReplacement)
            .replace("", apostropheReplacement)
            .replace("", apostropheReplacement)
            .replace(collapsePattern, " ")
            .replace(trailingSpacePattern, " ")
            .replace("&", "and")
            .trim()
    }

    /**
     * Words used for set-like comparisons in matchesShowTitle and hasUnmatchedWords. Leading
     * bracket groups are removed first, and tokens shorter than two characters are dropped, so
     * lone letters never count as words here.
     */
    fun tokenize(title: String): List<String> {
        if (title.isEmpty()) return emptyList()

        return normalizeTitle(removeBrackets(title.replace(apostrophePattern, "'")))
            .split(*charArrayOf())
            .filter { it.length >= 2 }
    }

    /**
     * Builds the ordered, space-terminated word list that containsWordsInOrder expects. It is used
     * for queries, episode terms and search titles.
     */
    fun tokenizeVariants(text: String): List<String> {
        val normalized = normalizeTitle(text)
        val tags = tagPattern.findAll(normalized).toList()
        // Inside every tagPattern match, valuePattern hits are swapped for blankText so that the
        // tag survives the split as one token. blankText is turned back into a space afterwards.
        val withoutBrackets = if (tags.isNotEmpty()) {
            tags.fold(normalized) { acc, tag ->
                acc.replace(tag.value, tag.value.replace(valuePattern, blankText))
            }
        } else {
            normalized
        }

        // Tokens whose trimmed length is under two characters are dropped, so single letters never
        // become required words.
        return withoutBrackets.replace(spacesPattern, " ")
            .split(*charArrayOf())
            .filter { it.trim().length >= 2 }
            .let { words ->
                if (tags.isNotEmpty()) {
                    // Restores the spaces hidden inside tags, and only when tags were found.
                    words.map { it.replace(blankText, " ") }
                } else {
                    words
                }
            }
            .map { "$it " }
    }

    /**
     * Reports whether the title starts with words that no candidate has. It is true only when some
     * non-stop title word is shared with a candidate, that first shared word is not the first
     * word, and at least one word before it is absent from every candidate. Example: title words
     * [foo, bar, show] with candidate words [show] give firstMatchIndex 2, and "foo" is unmatched,
     * so the result is true.
     */
    fun hasUnmatchedWords(title: String?, candidates: List<String?>): Boolean {
        if (title.isNullOrEmpty()) return false

        val titleWords = tokenize(title).filterNot(::isStopWord)
        if (titleWords.isEmpty()) return false

        val candidateWords = candidates.flatMap { candidate ->
            if (candidate.isNullOrEmpty()) emptyList<String>() else tokenize(candidate)
        }
        if (candidateWords.isEmpty()) return false

        // Index of the first title word that any candidate shares
        val firstMatchIndex = titleWords.indexOfFirst { word ->
            candidateWords.any { isSimilarWord(it, word) }
        }
        // -1 (nothing shared at all) and 0 (the title starts with a shared word) both return
        // false, so a wholly different title is not reported by this check.
        if (firstMatchIndex <= 0) return false

        return titleWords.subList(0, firstMatchIndex).any { word ->
            candidateWords.none { isSimilarWord(it, word) }
        }
    }

    /**
     * Show-title guard used by all strict matchers. Each non-empty candidate is tried in turn, and
     * the first one that passes returns true. A candidate passes when every known word it has
     * occurs in the title. Known title words before the first shared word must occur in some
     * candidate. The count of unmatched title words must also be within a tolerance. Last, every
     * single-letter fragment of the title must also be a fragment of that candidate.
     */
    fun matchesShowTitle(title: String?, candidates: List<String?>): Boolean {
        if (title.isNullOrEmpty()) return false

        val titleWords = tokenize(title)
        if (titleWords.isEmpty()) return false

        val knownTitleWords = titleWords.filterNot(::isStopWord)
        val strippedTitle = stripDiacritics(title)
        // tokenize drops one-letter tokens, so lone a–z pieces are collected separately. They are
        // required at the end so that titles differing only by such a letter are not treated as
        // equal.
        val singleLetterFragments = strippedTitle.split(letterPattern).filter { it.length == 1 && it[0] in 'a'..'z' }

        // Union of the words of all candidates. It lets a leading title word be accepted because
        // some other alternative title contains it.
        val candidateWords = HashSet<String>()
        for (candidate in candidates) {
            if (!candidate.isNullOrEmpty()) {
                candidateWords.addAll(tokenize(candidate))
            }
        }

        val missingKnownWords = knownTitleWords.count { word ->
            candidateWords.none { isSimilarWord(it, word) } && !isStopWord(word)
        }

        for (candidate in candidates) {
            if (candidate.isNullOrEmpty()) continue

            val words = tokenize(candidate)
            if (words.isEmpty()) continue

            // A candidate made only of stop words, such as "the collection", falls back to its
            // full word list, so the all() check below is not passed vacuously.
            val candidateKnownWords = words.filterNot(::isStopWord).takeUnless { it.isEmpty() } ?: words

            // Order is ignored here: every known candidate word just has to occur somewhere among
            // the title words.
            val prefixMatch = candidateKnownWords.all { candidateWord ->
                titleWords.any { isSimilarWord(it, candidateWord) }
            }
            if (!prefixMatch) continue

            // Title words before the first one shared with this candidate must be known elsewhere
            val firstSharedIndex = knownTitleWords.indexOfFirst { titleWord ->
                candidateKnownWords.any { isSimilarWord(titleWord, it) }
            }
            if (firstSharedIndex > 0) {
                val leadingWordsKnown = knownTitleWords.subList(0, firstSharedIndex).all { titleWord ->
                    candidateWords.any { isSimilarWord(it, titleWord) }
                }
                if (!leadingWordsKnown) continue
            }

            val unmatchedTitleWords = knownTitleWords.count { titleWord ->
                words.none { isSimilarWord(it, titleWord) }
            }

            // Tolerance: a one-word candidate allows no unmatched title words, and a longer one
            // allows one. Example: candidate "alpha beta" against title words "alpha beta gamma"
            // gives 1 unmatched, and 1 ≤ 1 passes.
            val candidateMissesKnownWords =
                if (candidateKnownWords.size == 1) 0 else 1

            val allNonKnownCandidateWordsMatch = unmatchedTitleWords <= candidateMissesKnownWords
            // Second route for multi-word candidates. It counts the title words missing from the
            // union of all candidates, so a word found only in another alternative title does not
            // count against this one.
            val candidateHasExtraWords = candidateKnownWords.size >= 2 &&
                missingKnownWords <= candidateMissesKnownWords

            if (allNonKnownCandidateWordsMatch || candidateHasExtraWords) {
                // Fragments are split on letterPattern after diacritics are stripped, and each
                // lone title letter must appear among them exactly.
                val candidateFragments = stripDiacritics(candidate).split(letterPattern)
                val remainingFragments = singleLetterFragments.filterNot { candidateFragments.contains(it) }
                if (remainingFragments.isEmpty()) return true
            }
        }

        return false
    }

    /**
     * A word is a stop word when it is in the list or when noisePattern matches the whole word.
     */
    private fun isStopWord(word: String) = word in stopWords || noisePattern.matches(word)

    /**
     * Lowercases and trims, then repeatedly strips a leading (...), [...] or {...} group together
     * with its closer. Example: "[grp] (x) show" loses both groups and keeps "show". An opener
     * with no closer later in the text ends the loop and is left in place. Remaining
     * bracketPattern hits are then turned into spaces.
     */
    fun removeBrackets(title: String): String {
        var text = title.lowercase(Locale.ROOT).trim()
        while (text.isNotEmpty()) {
            when (text.first()) {
                '(' -> {
                    val end = text.indexOf(')')
                    if (end > 0) {
                        text = text.substring(end + 1).trim()
                        continue
                    }
                }

                '[' -> {
                    val end = text.indexOf(']')
                    if (end > 0) {
                        text = text.substring(end + 1).trim()
                        continue
                    }
                }

                '{' -> {
                    val end = text.indexOf('}')
                    if (end > 0) {
                        text = text.substring(end + 1).trim()
                        continue
                    }
                }
            }
            break
        }
        return text.replace(bracketPattern, " ").replace(trailingSpacePattern, " ")
    }

    /**
     * Supplies the word that removeWord removes when TitleForms.cleanedTitle and matchesTitleWords
     * build the cleaned release. A match of qualityPattern gives an empty word, which leaves the
     * title as it was.
     */
    private fun toSearchableTitle(title: String): String {
        val lower = title.lowercase(Locale.ROOT)

        return if (qualityPattern.containsMatchIn(lower)) "" else TitleTransliterator.transliterate(lower)
    }

    /**
     * Removes word occurrences that have the same delimiter on both sides (space, dot, plus or
     * minus) and puts a space in their place. A word at the very start or end without a delimiter
     * stays. An empty word returns the input as it is, without the trailing space that every other
     * path adds.
     */
    private fun removeWord(title: String, word: String, normalize: Boolean = true): String {
        if (word.isEmpty()) return title

        val w = word.lowercase(Locale.ROOT)
        val result = title
            .replace(" $w ", " ")
            .replace(".$w.", " ")
            .replace("+$w+", " ")
            .replace("-$w-", " ")

        return if (normalize) {
            normalizeTitle(result) + " "
        } else {
            result + " "
        }.replace(trailingSpacePattern, " ")
    }

    /**
     * Handles releases of the form "original / alias" or "original - alias". When the part after
     * the delimiter ends with the query title, only that part is kept, and the "/" split is
     * applied before the " - " split.
     */
    private fun stripAlternateTitle(title: String, separator: String): String {
        val suffix = stripSuffixAfter(title, "/", separator)
        return stripSuffixAfter(suffix, " - ", separator)
    }

    /**
     * Looks only at the first delimiter, and the suffix test ignores case. Example: "orig / Show"
     * with requiredSuffix "show" returns "Show". When nothing changes, the same String instance is
     * returned, which matchesTitleWords relies on for its identity check.
     */
    private fun stripSuffixAfter(title: String, delimiter: String, requiredSuffix: String): String {
        val separatorIndex = title.indexOf(delimiter)
        if (separatorIndex == -1) return title

        val suffix = title.substring(separatorIndex + delimiter.length).trim()
        return if (suffix.lowercase(Locale.ROOT).endsWith(requiredSuffix.lowercase(Locale.ROOT))) suffix else title
    }

    /**
     * prefixPattern matches are removed only when the release has them and the query title does
     * not, so a query that really starts with the prefix keeps it.
     */
    private fun stripPrefixWord(title: String, originalTitle: String): String {
        if (prefixPattern.containsMatchIn(title) && !prefixPattern.containsMatchIn(originalTitle)) {
            return title.replace(prefixPattern, "")
        }

        return title
    }

    /**
     * Same lowercase, NFD and mark-stripping steps as normalizeTitle, but with no apostrophe,
     * space or "&" handling, so letterPattern splits in matchesShowTitle see the raw punctuation.
     */
    private fun stripDiacritics(title: String): String =
        Normalizer.normalize(title.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(strippedCharsPattern, "")

    /**
     * Turns punctuation into spaces, collapses runs and trims. This is the only normalization
     * permissive matching uses.
     */
    private fun simplifyTitle(title: String): String {
        val lower = title.lowercase(Locale.ROOT)
        return punctuationPattern.replace(lower, " ").replace(trailingSpacePattern, " ").trim()
    }

    /**
     * Accepts exact equality, or one token equal to the other plus the suffix literal in the code.
     * The extended form counts only when the base token is longer than two characters.
     */
    private fun isSimilarWord(candidate: String, word: String): Boolean =
        candidate == word || (word.length > 2 && candidate == word + "") || (candidate.length > 2 && word == candidate + "")

    /**
     * Greedy left-to-right search: each word must start at or after the end of the previous one,
     * and gaps are allowed. Example: title "a show s01 " with words ["show ", "s01 "] finds "show
     * " at 2, continues from 7 and finds "s01 " at 7, so the result is true. An empty list returns
     * true, so callers check the list size first.
     */
    private fun containsWordsInOrder(title: String, words: List<String>): Boolean {
        var from = 0
        for (word in words) {
            val index = title.indexOf(word, from)
            if (index == -1) return false
            from = index + word.length
        }
        return true
    }

    // Lazily computed forms of a release title, shared between the checks for one release
    private class TitleForms(private val releaseTitle: String) {
        /**
         * Gets a trailing space so that the last space-terminated word of a list can still match.
         */
        val lowercaseTitle: String by lazy { "${releaseTitle.lowercase(Locale.ROOT)} " }
        /**
         * Brackets are stripped and the searchable word removed, but the text is not normalized.
         * matchesTitleWords and matchesEpisodeWords compare against this exact instance to decide
         * whether they can reuse normalizedTitle.
         */
        val cleanedTitle: String by lazy {
            val bracketsRemoved = removeBrackets(releaseTitle)
            removeWord(bracketsRemoved, toSearchableTitle(bracketsRemoved), normalize = false)
        }
        /**
         * Normalized cleaned title plus one trailing space. It is the second form every word-list
         * check tries after the raw lowercased title.
         */
        val normalizedTitle: String by lazy { "${normalizeTitle(cleanedTitle)} " }
    }

    /**
     * Swaps each groupPattern match for its first capture group. Queries get this as an extra
     * variant only when it changes the text.
     */
    private fun normalizeGroups(title: String): String =
        title.replace(groupPattern) { it.groupValues[1] }

    /**
     * Simplifies each title, skips null, empty or empty-after-simplify entries, and removes
     * duplicates while keeping first-seen order.
     */
    private fun normalizeAll(titles: List<String?>): List<String> {
        val result = LinkedHashSet<String>()
        for (title in titles) {
            if (title.isNullOrEmpty()) continue
            val normalized = simplifyTitle(title)
            if (normalized.isNotEmpty()) {
                result.add(normalized)
            }
        }
        return result.toList()
    }

    /**
     * Zero-pads values below 10, for example 5 becomes "05" and 12 stays "12". It is used to build
     * both padded and unpadded episode terms.
     */
    private fun twoDigits(value: Int): String {
        return if (value < 10) "0$value" else value.toString()
    }

    /**
     * Checks run in a fixed order. The year gate and the title-season gate come first. Then parsed
     * season/episode agreement with the show-title guard, then term and word-list searches when an
     * episode number appears. An episode-range pack comes next and a season pack last. Each
     * positive check returns immediately, and falling through every check yields "Episode
     * Mismatch".
     */
    private fun matchEpisode(
        year: Int?,
        titleSeason: Int?,
        season: Int,
        episode: Int,
        stopTitles: List<String?>,
        episodeNumbers: List<String>,
        episodeTerms: List<String>,
        queryWordRegexes: List<List<String>>,
        episodeTermRegexes: List<List<String>>,
        episodeQueries: List<String>,
        seasonRangePattern: Regex?,
        packWordRegexes: List<List<String>>,
        packQueries: List<String>,
        releaseTitle: String,
    ): MatchResult {
        fun episodeMismatch(): MatchResult =
            MatchResult(
                matched = false,
                matchReason = "Episode Mismatch",
            )

        val parsed = ReleaseTitleParser.parse(releaseTitle)
        val releaseYear = parsed.year
        // Only a gap above one year rejects, so a query for 2020 accepts releases from 2019 to
        // 2021. A missing year on either side skips the gate.
        if (year != null && releaseYear != null && abs(releaseYear - year) > 1) return episodeMismatch()
        // When the query title itself carries a season number, a release whose parsed number
        // differs is rejected. A release with no number passes.
        if (titleSeason != null && parseSeasonNumber(releaseTitle)?.takeIf { it != titleSeason }?.let { true } == true) {
            return episodeMismatch()
        }

        // Parsed numbers agree. A show-title match is enough here, and extra unmatched leading
        // words reject at once. Any other parsed title falls through to the text searches below.
        if (parsed.season == season && parsed.episode == episode) {
            if (matchesShowTitle(parsed.title, stopTitles)) {
                return MatchResult(true, matchReason = "Episode Match")
            }
            if (hasUnmatchedWords(parsed.title, stopTitles)) return episodeMismatch()
        }

        val hasEpisodeMetadata = parsed.season != null && parsed.episode != null
        // When the parser found both numbers and either one differs, the term searches are
        // skipped, but the range and season-pack checks below still run.
        val isEpisodeMetadataMismatch =
            hasEpisodeMetadata && (parsed.season != season || parsed.episode != episode)

        // Trailing space so that space-terminated words can match at the end of the release.
        val cleanTitle = "${releaseTitle.lowercase(Locale.ROOT)} "
        val lazyTitles = TitleForms(releaseTitle)

        // Cheap prefilter: at least one episode number probe must appear as a substring before the
        // costlier term and word searches run.
        if (!isEpisodeMetadataMismatch &&
            episodeNumbers.any { number ->
                cleanTitle.contains(number)
            }
        ) {
            // Terms containing a space (the "season N episode M" forms) are selected only when the
            // release spells out "season ". Other terms must appear literally. Indices are kept
            // because episodeTerms and episodeTermRegexes are parallel lists.
            val ignoreSeason = cleanTitle.contains("season ")
            val selectedEpisodeTerms = episodeTerms.indices
                .filter { index ->
                    val term = episodeTerms[index]
                    if (term.contains(' ')) ignoreSeason else cleanTitle.contains(term)
                }

            // Query words followed by episode term words, in order, in the raw lowercased release.
            // Combined lists of fewer than three words are skipped.
            if (queryWordRegexes.any { base ->
                    selectedEpisodeTerms.any { index ->
                        val words = base + episodeTermRegexes[index]
                        words.size >= 3 && containsWordsInOrder(cleanTitle, words)
                    }
                }
            ) {
                return MatchResult(true, matchReason = "Episode Match")
            }

            // Same combined word search, now against the cleaned and normalized release.
            if (queryWordRegexes.any { base ->
                    selectedEpisodeTerms.any { index ->
                        val words = base + episodeTermRegexes[index]
                        words.size >= 3 && containsWordsInOrder(lazyTitles.normalizedTitle, words)
                    }
                }
            ) {
                return MatchResult(true, matchReason = "Episode Match")
            }

            // Suffix match: the cleaned release must end with "query term".
            if (episodeQueries.any { query ->
                    selectedEpisodeTerms.any { index ->
                        matchesTitleWords(
                            releaseTitle,
                            "$query ${episodeTerms[index]}",
                            year,
                            lazyTitles = lazyTitles,
                        )
                    }
                }
            ) {
                return MatchResult(true, matchReason = "Episode Match")
            }

            // The episode term alone is enough when it tokenizes to three or more words, which in
            // practice means the spelled-out season/episode forms.
            if (selectedEpisodeTerms.any { index ->
                    val words = episodeTermRegexes[index]
                    if (words.size < 3) return@any false
                    containsWordsInOrder(cleanTitle, words) ||
                        containsWordsInOrder(lazyTitles.normalizedTitle, words)
                }
            ) {
                return MatchResult(true, matchReason = "Episode Match")
            }
        }

        val reason = "Season Pack Match"
        if (seasonRangePattern != null) {
            // Groups 1 and 2 are the range ends and may be in either order. Example: a range of 05
            // to 08 with episode 6 gives min 5 ≤ 6 ≤ 8, which accepts. The show-title guard must
            // pass too. The reason reads "Episode Match" unless SeasonEpisodeMatcher also treats
            // the release as the whole season.
            val range = seasonRangePattern.find(releaseTitle)
            val start = range?.groupValues?.getOrNull(1)?.toIntOrNull()
            val end = range?.groupValues?.getOrNull(2)?.toIntOrNull()

            if (
                start != null &&
                end != null &&
                minOf(start, end) <= episode &&
                maxOf(start, end) >= episode &&
                matchesShowTitle(parsed.title ?: releaseTitle, stopTitles)
            ) {
                val isSeasonPack = SeasonEpisodeMatcher.matchesSeason(releaseTitle, season, year, episode)
                return MatchResult(true, isSeasonPack = isSeasonPack, matchReason = if (!isSeasonPack) "Episode Match" else reason)
            }
        }

        // Season 0 skips pack matching. A release that SeasonEpisodeMatcher accepts still needs
        // the show-title guard and a pack query, found as words or as a suffix, to count as a
        // season pack.
        if (season != 0 && SeasonEpisodeMatcher.matchesSeason(releaseTitle, season, year, episode)) {
            if (!matchesShowTitle(parsed.title ?: releaseTitle, stopTitles)) return episodeMismatch()

            val matchedByQuery =
                packWordRegexes.any { words ->
                    words.isNotEmpty() && containsWordsInOrder(cleanTitle, words)
                } ||
                    packWordRegexes.any { words ->
                        words.isNotEmpty() && containsWordsInOrder(lazyTitles.normalizedTitle, words)
                    } ||
                    packQueries.any { query ->
                        matchesTitleWords(releaseTitle, query, year, lazyTitles = lazyTitles)
                    }
            if (matchedByQuery) return MatchResult(true, isSeasonPack = true, matchReason = "Season Pack Match")

            return episodeMismatch()
        }

        return episodeMismatch()
    }

    /**
     * Plain substring test on the simplified release with no word boundaries, so "show" also
     * matches inside "showcase". An empty list gives false.
     */
    private fun containsAnyWord(titles: List<String>, releaseTitle: String): Boolean {
        val releaseTitle = simplifyTitle(releaseTitle)
        if (titles.isEmpty()) return false
        for (title in titles) {
            if (releaseTitle.contains(title)) return true
        }
        return false
    }

    /**
     * Used by createEpisodeMatcher. The first query found as a substring of the simplified release
     * wins, and an empty query list is a mismatch.
     */
    private fun matchPermissive(titles: List<String>, releaseTitle: String): MatchResult {
        val releaseTitle = simplifyTitle(releaseTitle)
        if (titles.isEmpty()) {
            return MatchResult(false, matchReason = "Permissive Mismatch")
        }
        for (title in titles) {
            if (releaseTitle.contains(title)) {
                return MatchResult(true, matchReason = "Permissive Match")
            }
        }
        return MatchResult(false, matchReason = "Permissive Mismatch")
    }

    /**
     * Used by createSeasonMatcher, with the same substring rule and the same reason strings as
     * matchPermissive.
     */
    private fun matchPermissiveAny(titles: List<String>, releaseTitle: String): MatchResult {
        val releaseTitle = simplifyTitle(releaseTitle)
        if (titles.isEmpty()) {
            return MatchResult(false, matchReason = "Permissive Mismatch")
        }
        for (title in titles) {
            if (releaseTitle.contains(title)) {
                return MatchResult(true, matchReason = "Permissive Match")
            }
        }
        return MatchResult(false, matchReason = "Permissive Mismatch")
    }

    /**
     * Does all per-query work once and returns a closure that only runs matchEpisode. Strict mode
     * builds episode terms from season and episode in padded and unpadded spellings. It builds
     * queries that join the title and the episode title in both orders, plus the same for each
     * alternative title. It also builds substring probes for the episode number, an optional range
     * regex and pack queries.
     */
    fun createEpisodeMatcher(
        title: String,
        episodeTitle: String,
        season: Int,
        episode: Int,
        absoluteNumber: String?,
        isAnime: Boolean,
        alternativeTitles: Map<String, String>?,
        year: Int?,
        mode: MatchMode,
    ): (releaseTitle: String) -> MatchResult {
        if (mode == MatchMode.PERMISSIVE) {
            val queries = mutableListOf(title)
            // The values are added as given, because normalizeAll drops empty or blank results.
            alternativeTitles?.values?.forEach { queries += it }
            val normalizedQueries = normalizeAll(queries)
            return { matchPermissive(normalizedQueries, it) }
        }

        val episodeTerms = mutableListOf(
            "" + season + "" + episode,
            "" + season + "" + twoDigits(episode),
            "" + twoDigits(season) + "" + twoDigits(episode),
            "" + season + "" + twoDigits(episode),
            "" + twoDigits(season) + "" + twoDigits(episode),
            season.toString() + "" + twoDigits(episode),
            season.toString() + "" + episode,
            "season $season episode $episode",
            "season $season episode ${twoDigits(episode)}",
            "season ${twoDigits(season)} episode ${twoDigits(episode)}",
        )
        if (isAnime && !absoluteNumber.isNullOrEmpty()) {
            // Inserted at index 0, so the absolute number is the first term that the any() checks
            // in matchEpisode try.
            episodeTerms.add(0, absoluteNumber)
        }

        val queries = mutableListOf(
            title,
            "$episodeTitle $title",
            "$title $episodeTitle",
        )
        alternativeTitles?.values?.forEach { alternativeTitle ->
            if (!alternativeTitle.isNullOrEmpty() && alternativeTitle !in queries) {
                queries.add(alternativeTitle)
                queries.add("$episodeTitle $alternativeTitle")
                queries.add("$alternativeTitle $episodeTitle")
            }
        }
        // Iterates over a snapshot because the loop appends to queries, and changing a MutableList
        // while iterating it directly would throw ConcurrentModificationException.
        queries
            .toList()
            .forEach { query ->
                val normalizedQuery = normalizeGroups(query)
                if (normalizedQuery != query && normalizedQuery !in queries) {
                    queries.add(normalizedQuery)
                }
            }

        // Parallel to queries and episodeTerms by index. matchEpisode looks up
        // episodeTermRegexes[index] for selected episodeTerms indices, so the two lists must keep
        // the same order.
        val queryWordRegexes = queries.map { tokenizeVariants(it) }
        val episodeTermRegexes = episodeTerms.map { tokenizeVariants(it) }

        val episodeNumbers = mutableListOf(
            "" + twoDigits(episode),
            "" + episode,
            "" + twoDigits(episode),
            "" + episode,
            "episode ",
        )
        // The absolute number is lowercased here but not in episodeTerms, because the probes are
        // compared against the lowercased release.
        if (isAnime && !absoluteNumber.isNullOrEmpty()) {
            episodeNumbers.add(absoluteNumber.lowercase(Locale.ROOT))
        }

        // Only built when both season and episode are non-zero, and a null pattern disables the
        // range step in matchEpisode.
        val seasonRangePattern =
            if (season != 0 && episode != 0) {
                Regex(
                    "" + twoDigits(season) + "e?|\\b(?:e|eps?|episodes?|épisodes?))\\s?" +
                        "(\\d{1,3})\\s?[-&+]\\s?(?:e|eps?|episodes?|épisodes?)?\\s?(\\d{1,3})(?!\\d*[pi])",
                    RegexOption.IGNORE_CASE,
                )
            } else {
                null
            }
        // The title plus non-empty alternatives, de-duplicated in insertion order. The same list
        // serves as the show-title candidates (stopTitles) in matchEpisode.
        val packQueries = LinkedHashSet<String>().apply {
            add(title)
            alternativeTitles?.values?.forEach { packTitle ->
                if (!packTitle.isNullOrEmpty()) add(packTitle)
            }
        }
        // Adds a group-normalized variant after each pack title, only when it differs.
        val packQueryRegexes = LinkedHashSet<String>().apply {
            packQueries.forEach { packTitle ->
                add(packTitle)
                val normalizedTitle = normalizeGroups(packTitle)
                if (normalizedTitle != packTitle) add(normalizedTitle)
            }
        }
        val packQuery = packQueryRegexes.toList()
        val packWordRegexes = packQuery.map { tokenizeVariants(it) }
        val stopTitles = packQueries.toList()
        // Season number written in the query title itself, or null. matchEpisode uses it to reject
        // releases of other seasons.
        val titleSeason = parseSeasonNumber(title)

        return { releaseTitle ->
            matchEpisode(
                year = year,
                titleSeason = titleSeason,
                season = season,
                episode = episode,
                stopTitles = stopTitles,
                episodeNumbers = episodeNumbers,
                episodeTerms = episodeTerms,
                queryWordRegexes = queryWordRegexes,
                episodeTermRegexes = episodeTermRegexes,
                episodeQueries = queries,
                seasonRangePattern = seasonRangePattern,
                packWordRegexes = packWordRegexes,
                packQueries = packQuery,
                releaseTitle = releaseTitle,
            )
        }
    }

    /**
     * Gate, then search. metadataGuard must survive four vetoes: a differing parsed year, year
     * text missing when no year was parsed, soundtrack or audiobook markers, and an "xxx" release
     * unless a query contains it. The parsed title must also pass the show-title guard. Each query
     * variant is then tried with word-order and suffix checks, and the first hit wins.
     */
    private fun matchesTitle(
        year: Int?,
        yearText: String,
        hasExtraMarker: Boolean,
        stopTitles: List<String?>,
        queries: List<Variants>,
        releaseTitle: String,
    ): Boolean {
        val parsed = ReleaseTitleParser.parse(releaseTitle)
        val lowercaseTitle = releaseTitle.lowercase(Locale.ROOT)
        // Unlike matchEpisode, years must be exactly equal when both are known.
        var metadataGuard = year == null || parsed.year == null || parsed.year == year

        // Example: yearText "2020" with a release that parses no year and lacks "2020" is
        // rejected. A release whose parsed year equals 2020 passes the earlier check and is not
        // affected here.
        if (metadataGuard && yearText.isNotEmpty() && !lowercaseTitle.contains(yearText) && parsed.year == null) {
            metadataGuard = false
        }

        if (metadataGuard && (lowercaseTitle.contains("soundtrack") || lowercaseTitle.contains("gesproken"))) {
            metadataGuard = false
        }

        if (metadataGuard && lowercaseTitle.contains("xxx") && !hasExtraMarker) {
            metadataGuard = false
        }

        if (metadataGuard && parsed.title != null && !matchesShowTitle(parsed.title, stopTitles)) {
            metadataGuard = false
        }

        if (!metadataGuard) return false

        val normalized = "$lowercaseTitle "
        // Built from the lowercased text, so all lazy forms derive from it.
        val lazyTitles = TitleForms(lowercaseTitle)
        for (query in queries) {
            val words = query.targetWordList
            if (words.isNotEmpty() && containsWordsInOrder(normalized, words)) return true
            if (words.isNotEmpty() && containsWordsInOrder(lazyTitles.normalizedTitle, words)) return true
            // A minimum of 0 makes any word count eligible for this in-order search.
            if (matchesEpisodeWords(lowercaseTitle, query.cleanedTargetTitle, 0, lazyTitles)) return true
            if (matchesTitleWords(lowercaseTitle, query.cleanedTargetTitle, year, lazyTitles = lazyTitles)) return true
            if (matchesTitleWords(lowercaseTitle, query.titleBroken1, year, lazyTitles = lazyTitles)) return true
            if (matchesTitleWords(lowercaseTitle, query.titleBroken2, year, lazyTitles = lazyTitles)) return true
        }
        return false
    }

    /**
     * Checks that the cleaned release ends with the normalized query. The release is cleaned, any
     * alternate-title part is dropped, and a leading prefix word absent from the query is removed.
     * When neither strip changed the text (the same instance), the cached normalized form is
     * reused. A fallback compares both sides with the year text removed by removeWord.
     */
    private fun matchesTitleWords(
        stringToCheck: String,
        title: String,
        year: Int? = null,
        withTrailingSpace: Boolean = false,
        lazyTitles: TitleForms? = null,
    ): Boolean {
        val normalizedTitle = normalizeTitle(" $title ")
        val cleanTitle = lazyTitles?.cleanedTitle ?: run {
            val removedBrackets = removeBrackets(stringToCheck)
            removeWord(removedBrackets, toSearchableTitle(removedBrackets), normalize = false)
        }
        val strippedTitle = stripPrefixWord(stripAlternateTitle(cleanTitle, title), title)

        val result =
            if (strippedTitle === cleanTitle && lazyTitles != null) {
                lazyTitles.normalizedTitle
            } else {
                "${normalizeTitle(strippedTitle)} "
            }

        val requiredTitle = if (withTrailingSpace) "$normalizedTitle " else normalizedTitle
        if (result.endsWith(requiredTitle)) {
            return true
        }

        val yearText = year?.toString() ?: ""
        // With a non-empty year, removeWord strips the year from both sides, renormalizes them and
        // ends each with one space. An empty year returns both strings as they are.
        return removeWord(result, yearText).endsWith(removeWord(requiredTitle, yearText))
    }

    /**
     * Returns a boolean predicate for non-episode title searches. Queries are the base query plus
     * non-empty alternatives other than queryTitle, with duplicates removed. Strict mode
     * precomputes a Variants entry per query and the "xxx" allowance once.
     */
    fun createTitleMatcher(
        searchQuery: String,
        yearNumber: Int?,
        queryTitle: String?,
        title: String,
        alternativeTitles: Map<String, String>?,
        mode: MatchMode,
    ): (releaseTitle: String) -> Boolean {
        // When the search text is the query title itself, the canonical title is searched instead.
        val baseQuery = if (searchQuery == queryTitle) title else searchQuery
        val yearText = yearNumber?.toString() ?: ""
        val baseQueries = LinkedHashSet<String>().apply {
            add(baseQuery)
            alternativeTitles?.values?.forEach { alternativeTitle ->
                if (!alternativeTitle.isNullOrEmpty() && alternativeTitle != queryTitle) {
                    add(alternativeTitle)
                }
            }
        }
        val queries = baseQueries.toList()

        if (mode == MatchMode.PERMISSIVE) {
            val normalizedQueries = normalizeAll(queries)
            return { containsAnyWord(normalizedQueries, it) }
        }

        val variantQueries = queries.map { query ->
            Variants(
                cleanedTargetTitle = normalizeTitle(query.replace(yearText, "")),
                titleBroken1 = normalizeTitle(query, ""),
                titleBroken2 = normalizeTitle(query, ""),
                targetWordList = tokenizeVariants(query.replace(yearText, "")),
            )
        }

        // Releases containing "xxx" are rejected in matchesTitle unless some query itself contains
        // it.
        val hasExtraMarker = variantQueries.any { query ->
            query.cleanedTargetTitle.contains("xxx")
        }

        return { releaseTitle ->
            matchesTitle(
                year = yearNumber,
                yearText = yearText,
                hasExtraMarker = hasExtraMarker,
                stopTitles = queries,
                queries = variantQueries,
                releaseTitle = releaseTitle,
            )
        }
    }

    private fun seasonMismatch(): MatchResult =
        MatchResult(false, matchReason = "Season Mismatch")

    private fun showTitleMismatch(): MatchResult =
        MatchResult(false, matchReason = "Show Title Mismatch")

    /**
     * Returns a MatchResult closure for whole-season searches. Permissive mode also includes
     * searchTitle. A season of 0 or below gives a closure that always answers "Season Mismatch".
     * Strict mode precomputes pack queries and their word lists, the show-title candidates and two
     * season regexes.
     */
    fun createSeasonMatcher(
        title: String,
        season: Int,
        alternativeTitles: Map<String, String>?,
        year: Int?,
        searchTitle: String,
        mode: MatchMode,
        episode: Int?,
    ): (releaseTitle: String) -> MatchResult {
        if (mode == MatchMode.PERMISSIVE) {
            val queries = mutableListOf(searchTitle, title)
            alternativeTitles?.values?.forEach { queries += it }
            val normalizedQueries = normalizeAll(queries)
            return { matchPermissiveAny(normalizedQueries, it) }
        }

        if (season <= 0) {
            return { seasonMismatch() }
        }

        val packQueries = LinkedHashSet<String>().apply {
            add(title)
            alternativeTitles?.values?.forEach { packTitle ->
                if (!packTitle.isNullOrEmpty()) add(packTitle)
            }
        }
        val packQueryRegexes = LinkedHashSet<String>().apply {
            packQueries.forEach { packTitle ->
                add(packTitle)
                val normalizedTitle = normalizeGroups(packTitle)
                if (normalizedTitle != packTitle) add(normalizedTitle)
            }
        }
        val packQuery = packQueryRegexes.toList()
        val packQueryRegex = packQuery.map { tokenizeVariants(it) }
        val searchTitleWords = tokenizeVariants(searchTitle)
        val showTitles = LinkedHashSet<String>().apply {
            add(title)
            if (searchTitle.isNotEmpty()) add(searchTitle)
            alternativeTitles?.values?.forEach { queryTitle ->
                if (!queryTitle.isNullOrEmpty()) add(queryTitle)
            }
        }.toList()

        // Matches "s" or "season" with optional spaces and an optional leading zero, then the
        // season number not followed by another digit. For season 3 it accepts "S03E01" and
        // "season 3" but not "S13" or "S30".
        val seasonPattern = Regex("(?:^|[^a-z0-9])(?:s|season\\s*)0?$season(?:[^0-9]|$)", RegexOption.IGNORE_CASE)
        // Accepts multi-season spans such as "S1-S3", "seasons 1 to 4" or "t1&2", without checking
        // that the wanted season lies inside the span.
        val seasonRangePattern = Regex("(?:s|seasons?|t)\\s?\\d{1,2}\\s?(?:-|to|thru|&|and)\\s?(?:s|season)?\\s?\\d{1,2}", RegexOption.IGNORE_CASE)

        return { releaseTitle ->
            matchSeason(
                showTitles = showTitles,
                season = season,
                year = year,
                episode = episode,
                seasonPattern = seasonPattern,
                seasonRangePattern = seasonRangePattern,
                queryRegexes = packQueryRegex,
                queries = packQuery,
                searchTitleWords = searchTitleWords,
                searchTitle = searchTitle,
                releaseTitle = releaseTitle,
            )
        }
    }

    /**
     * The show-title guard runs first. When SeasonEpisodeMatcher accepts the release and the
     * release names this season, or any season range, a pack is confirmed by query words in the
     * raw text, then in the normalized text, then by suffix match. Without a match, a weak
     * fallback accepts unnumbered releases with a pack marker.
     */
    private fun matchSeason(
        showTitles: List<String?>,
        season: Int,
        year: Int?,
        episode: Int?,
        seasonPattern: Regex,
        seasonRangePattern: Regex,
        queryRegexes: List<List<String>>,
        queries: List<String>,
        searchTitleWords: List<String>,
        searchTitle: String,
        releaseTitle: String,
    ): MatchResult {
        val normalized = "${releaseTitle.lowercase(Locale.ROOT)} "
        val parsed = ReleaseTitleParser.parse(releaseTitle)
        if (!matchesShowTitle(parsed.title ?: releaseTitle, showTitles)) return showTitleMismatch()

        var match: MatchResult? = null
        if (SeasonEpisodeMatcher.matchesSeason(releaseTitle, season, year, episode)) {
            val packSeason = ReleaseTitleParser.parse(releaseTitle).season
            // && binds tighter than ||, so this reads: parsed season equals the wanted season, or
            // seasonPattern matches, or seasonRangePattern matches.
            if (packSeason != null && packSeason == season || seasonPattern.containsMatchIn(releaseTitle) || seasonRangePattern.containsMatchIn(releaseTitle)) {
                match = if (queryRegexes.any { regexes -> regexes.isNotEmpty() && containsWordsInOrder(normalized, regexes) }) {
                    MatchResult(true, isSeasonPack = true, matchReason = "Season Pack Match")
                } else {
                    val lazyTitles = TitleForms(releaseTitle)
                    val matchedSeasonPackRegex = queryRegexes.any { regexes ->
                        regexes.isNotEmpty() && containsWordsInOrder(lazyTitles.normalizedTitle, regexes)
                    }
                    if (matchedSeasonPackRegex) {
                        MatchResult(true, isSeasonPack = true, matchReason = "Season Pack Match")
                    } else queries.firstNotNullOfOrNull { query ->
                        if (!matchesTitleWords(releaseTitle, query, year, lazyTitles = lazyTitles)) return@firstNotNullOfOrNull null
                        MatchResult(true, isSeasonPack = true, matchReason = "Season Pack Match")
                    }
                }
            }
        }

        if (match == null) {
            val parsedMeta = ReleaseTitleParser.parse(releaseTitle)
            val hasSeasonMismatch = parsedMeta.season != null && parsedMeta.season != season
            val hasExplicitEpisode = parsedMeta.episode != null

            // The weak route needs no conflicting parsed season, no parsed episode and a pack
            // marker. Example: "Show Complete Series" with no numbers qualifies through
            // "complete".
            if (!hasSeasonMismatch && !hasExplicitEpisode && seasonPackPattern.containsMatchIn(releaseTitle)) {
                // The search title words alone suffice only when there are at least two of them,
                // so a one-word search title never matches this way.
                if (searchTitleWords.size >= 2 && containsWordsInOrder(normalized, searchTitleWords)) {
                    match = MatchResult(true, isSeasonPack = true, matchReason = "Weak Season Match")
                } else if (matchesEpisodeWords(releaseTitle, searchTitle, 2)) {
                    match = MatchResult(true, isSeasonPack = true, matchReason = "Weak Season Match")
                }
            }
        }

        return match ?: seasonMismatch()
    }

    /**
     * Tokenizes the query the same way as tokenizeVariants and requires at least minimumWords
     * words. It then looks for them in order in the lowercased release, then in the cleaned
     * release after alternate-title and prefix stripping. matchSeason passes 2 and matchesTitle
     * passes 0, and cached forms are reused when given.
     */
    private fun matchesEpisodeWords(
        releaseTitle: String,
        title: String,
        minimumWords: Int = 3,
        lazyTitles: TitleForms? = null,
    ): Boolean {
        val titleWords = normalizeTitle(title).let { normalizedTitle ->
            val tags = tagPattern.findAll(normalizedTitle).toList()
            val withoutTags = if (tags.isNotEmpty()) {
                tags.fold(normalizedTitle) { acc, tag ->
                    acc.replace(tag.value, tag.value.replace(valuePattern, blankText))
                }
            } else {
                normalizedTitle
            }

            withoutTags.replace(spacesPattern, " ")
                .split(*charArrayOf())
                .filter { it.trim().length >= 2 }
                .let { words ->
                    if (tags.isNotEmpty()) {
                        words.map { it.replace(blankText, " ") }
                    } else {
                        words
                    }
                }
                .map { "$it " }
        }

        if (titleWords.size >= minimumWords) {
            // Reuses the cached lowercase form when a TitleForms is passed, and otherwise builds
            // the same space-terminated string.
            val lowercaseTitle = lazyTitles?.lowercaseTitle ?: "${releaseTitle.lowercase(Locale.ROOT)} "
            if (containsWordsInOrder(lowercaseTitle, titleWords)) return true

            val cleanTitle = lazyTitles?.cleanedTitle ?: run {
                val bracketsRemoved = removeBrackets(releaseTitle)
                removeWord(bracketsRemoved, toSearchableTitle(bracketsRemoved), normalize = false)
            }
            val cleanedTitle = stripPrefixWord(stripAlternateTitle(cleanTitle, title), title)
            val queryToMatch =
                if (cleanedTitle === cleanTitle && lazyTitles != null) {
                    lazyTitles.normalizedTitle
                } else {
                    "${normalizeTitle(cleanedTitle)} "
                }

            if (containsWordsInOrder(queryToMatch, titleWords)) return true
        }

        return false
    }
}
