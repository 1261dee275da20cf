/*
 * Builds HTTP search requests from a provider configuration map and a query map. buildRequests
 * reads the method, base URL and per-type template from the provider, builds a placeholder
 * dictionary from the query, and makes a second copy whose titles pass through applyReplacements
 * and normalizeTitle. For each keyword template it fills placeholders with fillTemplate, then
 * either swaps whitespace for the provider separator or URL-encodes the result, and emits one
 * HeliosRequest per distinct URL or body. The only shared state is the two precompiled placeholder
 * regexes.
 */
package app.fetch

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer

object SearchUrlBuilder {

    fun buildRequests(
        provider: Map<String, Any?>,
        query: Map<String, Any?>,
        token: String,
    ): List<HeliosRequest> {

        // 1 — параметры провайдера
        val methodDef = provider["http_method"] as? String ?: "GET"
        val isPost = methodDef.equals("POST", true)
        val baseUrl = provider["base_url"] as? String ?: ""
        // A query without a string "type" yields no requests at all.
        val queryType = query["type"] as? String ?: return emptyList()
        // A type missing from the provider gives an empty map, so queryPath becomes "" and the
        // keyword template falls back to "{search}".
        val typeCfg = provider[queryType] as? Map<String, Any> ?: emptyMap()
        val queryPath = typeCfg["query"] as? String ?: ""
        // keywords может быть строкой или List<String> — несколько вариантов поиска
        val keywordsList: List<String> = when (val k = typeCfg["keywords"]) {
            is String -> listOf(k)
            is List<*> -> k.filterIsInstance<String>()
            else -> listOf("{search}")
        }

        // 2 — проверяем наличие / формируем переменные
        val season = (query["season"] as? Number)?.toInt()
        val episode = (query["episode"] as? Number)?.toInt()
        val year = (query["year"] as? Number)?.toInt()
        val imdbId = query["imdbId"] as? String
        val absoluteNumber = query["absoluteNumber"] as? String

        val seasonCodeStr = if (season != null) seasonCode(season) else ""
        // A missing episode counts as 0. Season 2, episode 5 gives "S02E05", and no season with
        // episode 12 gives "E012".
        val episodeCodeStr = episodeCode(season, episode ?: 0)

        val searchRaw = query["search"] as? String
        // A non-empty "search" value takes precedence over "title".
        val titleRaw = if (!searchRaw.isNullOrEmpty()) searchRaw else query["title"] as? String ?: ""

        // замены в title перед подстановкой
        val titleReplacement = (provider["title_replacement"] as? Map<*, *>)?.let { raw ->
            raw.entries.mapNotNull { (k, v) -> (k as String to (v as? String ?: return@mapNotNull null)) }.toMap()
        }
        // A null replacement map makes applyReplacements use its own defaults.
        val titleWithReplacement = applyReplacements(titleRaw, titleReplacement)

        val titleFirstLetter = titleRaw.take(1)

        // 3 — словарь
        val replaceMap = mutableMapOf<String, String>(
            "title" to titleRaw,
            "titleFirstLetter" to titleFirstLetter,
            "search" to titleRaw,
            "query" to "",
            "imdbId" to (imdbId ?: ""),
            "showImdbId" to (imdbId ?: ""),
            "year" to if (year != null && year != 0) year.toString() else "",
            "season" to if (season != null && season != 0) season.toString() else "",
            "episode" to if (episode != null && episode != 0) episode.toString() else "",
            "seasonCode" to seasonCodeStr,
            "episodeCode" to episodeCodeStr,
            "absoluteNumber" to if (!absoluteNumber.isNullOrEmpty()) absoluteNumber else "",
            "token" to token
        )

        // 4 — словарь с заменами в заголовках, включая альтернативные названия
        val titleOnly = replaceMap.toMutableMap().apply { put("title", titleWithReplacement); put("search", titleWithReplacement); put("titleFirstLetter", titleWithReplacement.take(1)) }
        (query["alternativeTitles"] as? Map<*, *>)?.forEach { (k, v) ->
            if (v is String) {
                // Each alternative title becomes a "title.<key>" placeholder. replaceMap holds the
                // raw text and titleOnly holds the normalized text.
                replaceMap["title.$k"] = v
                titleOnly["title.$k"] = applyReplacements(v, titleReplacement)
            }
        }
        (query["originalTitle"] as? String)?.let {
            replaceMap["title.original"] = it
            titleOnly["title.original"] = applyReplacements(it, titleReplacement)
        }

        // 5 — проход по всем вариантам keywords
        val result = mutableListOf<HeliosRequest>()
        val seenUrls = mutableSetOf<String>()
        for (kw in keywordsList) {
            // Keywords are filled from titleOnly, so title placeholders resolve to normalized
            // titles.
            var querySegment = fillTemplate(kw, titleOnly).trim()
            val sep = provider["separator"] as? String
            querySegment = if (!sep.isNullOrEmpty()) {
                // Every single whitespace character becomes the separator, for example "the
                // matrix" with "+" gives "the+matrix". No URL encoding is applied in this branch.
                Regex("\\s").replace(querySegment, sep)
            } else if (!isPost) urlEncode(querySegment) else querySegment
            if (querySegment.isEmpty()) continue
            // Any variant whose URL or keyword template mentions imdbId is dropped when the query
            // has no IMDb id.
            if (baseUrl.contains("imdbId") || queryPath.contains("imdbId") || kw.contains("imdbId")) {
                if (imdbId == null || imdbId.isEmpty()) continue
            }
            // "{query}" and "{keywords}" resolve to the already encoded or separated segment.
            val vars = titleOnly.toMutableMap().apply {
                put("query", querySegment)
                put("keywords", querySegment)
            }
            val rawUrl = baseUrl + queryPath
            val (url, body) = if (isPost) {
                val postBodyFilled = fillTemplate(queryPath, vars)
                // A POST body that does not parse as a JSON object or array drops this keyword
                // variant.
                if (!postBodyFilled.isJson()) continue
                // The POST URL is baseUrl with no placeholders filled, and the template goes into
                // the body instead.
                baseUrl to postBodyFilled
            } else {
                val filledUrl = fillTemplate(baseUrl + queryPath, vars)
                filledUrl to null
            }
            // Duplicate requests from different keyword variants produce one request. POST requests
            // share the bare baseUrl, so their bodies tell them apart.
            if (!seenUrls.add(body ?: url)) continue
            result += HeliosRequest(
                url = url,
                method = methodDef,
                body = body,
                rawUrl = rawUrl
            )
        }
        return result
    }

    // -----------------------------------------------------------------
    fun normalizeTitle(title: String, apostropheReplacement: String = "s"): String {
        // Example: "Amélie's Café: Part-2" becomes "amélie's café: part-2", then "amelie's cafe:
        // part-2" after the accent marks are stripped, then "amelies cafe: part-2", and after
        // punctuation and space collapsing ends as "amelies cafe part 2".
        return title.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("[\u0300-\u036f]".toRegex(), "")
            .replace("\\'s", apostropheReplacement)
            .replace("'s", apostropheReplacement)
            .replace("&#039;s", apostropheReplacement)
            .replace(" 039 s", apostropheReplacement)
            .replace("[:\\\\/,!?()'’\"\\+\\[\\]\\-_\\.\\{\\}]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .replace("&", "and")
            .trim()
    }

    private val placeholderRegex = "\\{([^{}]+)\\}".toRegex()
    /**
     * Matches placeholders whose braces are already percent-encoded, in either letter case.
     */
    private val placeholderRegexEncoded = "%7B([^{}]+)%7D".toRegex(RegexOption.IGNORE_CASE)

    /**
     * Подстановка в шаблон сразу и для литеральных {key}, и для закодированных %7Bkey%7D.
     */
    fun fillTemplate(str: String, map: Map<String, String>): String {
        // Keys missing from the map leave the placeholder text unchanged. The literal pass runs
        // before the encoded pass.
        var out = placeholderRegex.replace(str) { map[it.groupValues[1]] ?: it.value }
        out = placeholderRegexEncoded.replace(out) { map[it.groupValues[1]] ?: it.value }
        return out
    }

    // -----------------------------------------------------------------
    // замены в title перед поиском; по умолчанию 's → s и " → пробел
    fun applyReplacements(title: String, map: Map<String, String>?): String {
        var s = title
        // A non-null map replaces the defaults entirely rather than merging with them.
        val defaultReplaces = map ?: mapOf(
            "'s" to "s",
            "\"" to " "
        )
        // Replacements run in map iteration order, so an earlier rule's output can be changed by a
        // later rule.
        defaultReplaces.forEach { (k, v) -> s = s.replace(k, v) }
        s = s.lowercase()
        s = normalizeTitle(s)
        return s
    }

    // -----------------------------------------------------------------
    private fun String.isJson(): Boolean {
        val t = trim()
        return try {
            if (t.startsWith("{")) { JSONObject(t); true }
            else if (t.startsWith("[")) { JSONArray(t); true }
            else false
        } catch (_: Exception) { false }
    }

    // -----------------------------------------------------------------
    fun urlEncode(s: String): String = buildString {
        // Bytes from this unreserved set pass through unchanged. Every other byte becomes %XX in
        // uppercase hex, so a space gives "%20" and "é" (UTF-8 C3 A9) gives "%C3%A9".
        val safe = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so masking maps them to the range 0..255 before comparing
            // and hex-formatting.
            val c = b.toInt() and 0xff
            if (c < 128 && c.toChar() in safe) append(c.toChar())
            else append('%').append(c.toString(16).uppercase().padStart(2, '0'))
        }
    }

    // -----------------------------------------------------------------
    fun episodeCode(season: Int?, episode: Int): String =
        if (season == null) "E${episode.toString().padStart(3, '0')}"
        else "${seasonCode(season)}E${episode.toString().padStart(2, '0')}"

    /**
     * padStart only pads and never truncates, so 7 gives "S07" and 123 gives "S123".
     */
    fun seasonCode(season: Int): String = "S${season.toString().padStart(2, '0')}"

    // -----------------------------------------------------------------
    data class HeliosRequest(
        val url: String,
        val method: String,
        val body: String?,
        val rawUrl: String
    )
}
