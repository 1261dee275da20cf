/*
 * Turns a search provider's response body into a list of result maps, each with title, url,
 * subPageUrl, size, seeds, peers, provider, isPackage, quality and hash keys. parseResponse picks
 * HTML or JSON handling from the response type and which field maps are present. The HTML path
 * runs per-row selector expressions through extractValue. The JSON path walks dotted key paths
 * with getJsonValue and assembles each entry in buildResult. Both paths resolve root-relative
 * links, turn plain values into magnet links with the shared tracker list appended, and convert
 * size text to bytes with parseSize.
 */
package app.fetch

import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object TorrentSearchParser {

    /**
     * Appended as one "&tr=" parameter each, in this order, by buildMagnetUrl whenever a magnet
     * link has no tracker yet.
     */
    private val trackers = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.demonii.com:1337/announce",
        "udp://tracker.coppersurfer.tk:6969/announce",
        "udp://tracker.leechers-paradise.org:6969/announce",
        "udp://tracker.zer0day.to:1337/announce",
        "udp://tracker.openbittorrent.com:80/announce",
        "udp://coppersurfer.tk:6969/announce",
        "udp://glotorrents.pw:6969/announce",
        "udp://tracker.torrent.eu.org:451/announce"
    )

    /**
     * Returns an empty list, never throws, when the body cannot be parsed or neither field map
     * applies. detailedSearch makes entries carry the resolved link in subPageUrl and an empty
     * url.
     */
    fun parseResponse(
        responseBody: String,
        responseType: String,
        providerName: String,
        jsonFields: Map<String, Any?>?,
        htmlFields: Map<String, Any?>?,
        baseUrl: String?,
        detailedSearch: Boolean
    ): List<Map<String, Any?>> {
        try {
            return when {
                // HTML handling needs both the "text" type and htmlFields. A "text" response with
                // only jsonFields still goes to the JSON branch below.
                responseType == "text" && htmlFields != null ->
                    parseHtmlResults(responseBody, providerName, htmlFields, baseUrl, detailedSearch)
                jsonFields != null -> {
                    // The body may be either a JSON object or a JSON array
                    val data: Any = try {
                        JSONObject(responseBody)
                    } catch (e: Exception) {
                        try {
                            JSONArray(responseBody)
                        } catch (e1: Exception) {
                            // The return leaves parseResponse entirely, so a body that is neither
                            // an object nor an array gives an empty list.
                            return emptyList()
                        }
                    }
                    parseJsonResults(data, providerName, jsonFields, baseUrl, detailedSearch)
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            return emptyList()
        }
    }

    /**
     * Rows that throw, lack a title, or end up with neither a url nor a subPageUrl are dropped one
     * by one. The other rows are still returned.
     */
    private fun parseHtmlResults(
        html: String,
        providerName: String,
        htmlFields: Map<String, Any?>,
        baseUrl: String?,
        detailedSearch: Boolean
    ): List<Map<String, Any?>> {
        val results = mutableListOf<Map<String, Any?>>()
        val doc = Jsoup.parse(html)

        val rowSelectorRaw = htmlFields["row"] as? String
        if (rowSelectorRaw == null) return emptyList()

        // Accepts either a bare CSS selector or a script-style call. For example
        // "document.querySelectorAll('tr.item')" yields "tr.item"; anything not matching that
        // shape is used as given.
        val rowSelector = Regex("(?:doc|document)\\.querySelectorAll\\(['\"]([^'\"]+)['\"]\\)").find(rowSelectorRaw)?.groupValues?.get(1) ?: rowSelectorRaw
        val rows = doc.select(rowSelector)

        val titleSelector = htmlFields["title"] as? String
        val urlSelector = htmlFields["url"] as? String
        val seedsSelector = htmlFields["seeds"] as? String
        val peersSelector = htmlFields["peers"] as? String
        val sizeSelector = htmlFields["size"] as? String
        val hashSelector = htmlFields["hash"] as? String
        val isPackageSelector = htmlFields["isPackage"] as? String

        for (row in rows) {
            try {
                val title = extractValue(row, titleSelector) ?: continue

                var url = extractValue(row, urlSelector)
                var hash = extractValue(row, hashSelector)
                if (hash != null && Regex("^0+$").containsMatchIn(hash)) { continue }
                // A row with a hash but no link gets a bare magnet link. It then passes through
                // resolution and buildMagnetUrl like any other url.
                if (url == null && hash != null) { url = "magnet:?xt=urn:btih:$hash" }
                var subPageUrl: String? = null
                if (url != null && baseUrl != null) { url = resolveUrl(baseUrl, url) }
                // In detailed mode the link is kept only as a page to visit later, so no magnet is
                // built and no hash is taken from it.
                if (detailedSearch && url != null) { subPageUrl = url; url = null }
                if (url != null && subPageUrl == null) {
                    url = buildMagnetUrl(url, title)
                    // Only a magnet link yields a hash here. The btih value is lowercased so
                    // hashes from links and from fields compare alike.
                    if (hash == null && url.startsWith("magnet:?")) {
                        val btih = Regex("xt=urn:btih:([a-zA-Z0-9]+)").find(url)
                        btih?.let { hash = it.groupValues[1].lowercase() }
                    }
                }
                if (url == null && subPageUrl == null) { continue }

                val sizeStr = extractValue(row, sizeSelector)
                val seedsStr = extractValue(row, seedsSelector)
                val peersStr = extractValue(row, peersSelector)

                results.add(mapOf(
                    "title" to title,
                    "url" to (url ?: ""),
                    "subPageUrl" to subPageUrl,
                    "size" to parseSize(sizeStr),
                    "seeds" to (seedsStr?.let { Regex("[^0-9]").replace(it, "").toIntOrNull() } ?: 0),
                    "peers" to (peersStr?.let { Regex("[^0-9]").replace(it, "").toIntOrNull() } ?: 0),
                    "provider" to providerName,
                    "isPackage" to (extractValue(row, isPackageSelector) != null),
                    "quality" to "Unknown",
                    "hash" to hash
                ))
            } catch (e: Exception) {}
        }
        return results
    }

    // Evaluates a jQuery/DOM-style selector expression against a single row element
    private fun extractValue(element: Element, selector: String?): String? {
        if (selector.isNullOrBlank()) return null
        val sel = selector.trim()
        try {
            // $(element).find('sel').eq(N).text()
            val eqTextMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.eq\\((\\d+)\\)\\.text\\(\\)").find(sel)
            if (eqTextMatch != null) {
                val subSel = eqTextMatch.groupValues[1]
                val index = eqTextMatch.groupValues[2].toInt()
                val found = element.select(subSel)
                // An index past the end of the matches gives null rather than an exception.
                return found.getOrNull(index)?.text()?.trim()
            }

            // $(element).find('sel').eq(N).attr('attrName')
            val eqAttrMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.eq\\((\\d+)\\)\\.attr\\(['\"]([^'\"]+)['\"]\\)").find(sel)
            if (eqAttrMatch != null) {
                val subSel = eqAttrMatch.groupValues[1]
                val index = eqAttrMatch.groupValues[2].toInt()
                val attrName = eqAttrMatch.groupValues[3]
                val found = element.select(subSel)
                // An attribute that is missing or empty is reported as null, so callers treat it
                // the same as "not found".
                return found.getOrNull(index)?.attr(attrName)?.ifEmpty { null }
            }

            // $(element).find('sel').first().text()
            val firstTextMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.first\\(\\)\\.text\\(\\)").find(sel)
            if (firstTextMatch != null) {
                val subSel = firstTextMatch.groupValues[1]
                return element.select(subSel).first()?.text()?.trim()
            }

            // $(element).find('sel').last().text()
            val lastTextMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.last\\(\\)\\.text\\(\\)").find(sel)
            if (lastTextMatch != null) {
                val subSel = lastTextMatch.groupValues[1]
                return element.select(subSel).last()?.text()?.trim()
            }

            // $(element).find('sel').text()
            val findTextMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.text\\(\\)").find(sel)
            if (findTextMatch != null) {
                val subSel = findTextMatch.groupValues[1]
                return element.select(subSel).first()?.text()?.trim()
            }

            // $(element).find('sel').attr('attrName')
            val findAttrMatch = Regex("\\\$\\([^)]+\\)\\.find\\(['\"]([^'\"]+)['\"]\\)\\.attr\\(['\"]([^'\"]+)['\"]\\)").find(sel)
            if (findAttrMatch != null) {
                val subSel = findAttrMatch.groupValues[1]
                val attrName = findAttrMatch.groupValues[2]
                return element.select(subSel).first()?.attr(attrName)?.ifEmpty { null }
            }

            // row.querySelectorAll('sel')[N].textContent / .href / .getAttribute('attr')
            val qsAllOptionMatch = Regex("row\\.querySelectorAll\\(['\"]([^'\"]+)['\"]\\)\\[(\\d+)\\]\\.(textContent|innerText|innerHTML)").find(sel)
            if (qsAllOptionMatch != null) {
                val subSel = qsAllOptionMatch.groupValues[1]
                val index = qsAllOptionMatch.groupValues[2].toInt()
                val found = element.select(subSel)
                return if (index < found.size) found[index].text().trim() else null
            }

            // Only the raw href attribute is read, so a relative value stays relative until
            // resolveUrl handles it.
            val qsAllHrefMatch = Regex("row\\.querySelectorAll\\(['\"]([^'\"]+)['\"]\\)\\[(\\d+)\\]\\.href").find(sel)
            if (qsAllHrefMatch != null) {
                val subSel = qsAllHrefMatch.groupValues[1]
                val index = qsAllHrefMatch.groupValues[2].toInt()
                val found = element.select(subSel)
                return if (index < found.size) found[index].attr("href").ifEmpty { null } else null
            }

            val qsAllAttrMatch = Regex("row\\.querySelectorAll\\(['\"]([^'\"]+)['\"]\\)\\[(\\d+)\\]\\.getAttribute\\(['\"]([^'\"]+)['\"]\\)").find(sel)
            if (qsAllAttrMatch != null) {
                val subSel = qsAllAttrMatch.groupValues[1]
                val index = qsAllAttrMatch.groupValues[2].toInt()
                val attr = qsAllAttrMatch.groupValues[3]
                val found = element.select(subSel)
                return if (index < found.size) found[index].attr(attr).ifEmpty { null } else null
            }

            // row.querySelector('sel').textContent etc.
            val qsTextMatch = Regex("row\\.querySelector\\(['\"]([^'\"]+)['\"]\\)\\.(textContent|innerText|innerHTML)").find(sel)
            if (qsTextMatch != null) {
                val subSel = qsTextMatch.groupValues[1]
                return element.select(subSel).first()?.text()?.trim()
            }

            val qsHrefMatch = Regex("row\\.querySelector\\(['\"]([^'\"]+)['\"]\\)\\.href").find(sel)
            if (qsHrefMatch != null) {
                val subSel = qsHrefMatch.groupValues[1]
                return element.select(subSel).first()?.attr("href")?.ifEmpty { null }
            }

            val qsAttrMatch = Regex("row\\.querySelector\\(['\"]([^'\"]+)['\"]\\)\\.getAttribute\\(['\"]([^'\"]+)['\"]\\)").find(sel)
            if (qsAttrMatch != null) {
                val subSel = qsAttrMatch.groupValues[1]
                val attr = qsAttrMatch.groupValues[2]
                return element.select(subSel).first()?.attr(attr)?.ifEmpty { null }
            }

            // .text()
            if (sel.contains(".text()") || sel.contains(".textContent")) {
                return element.text().trim()
            }

            // .attr('attrName')
            val attrMatch = Regex("\\.attr\\(['\"]([^'\"]+)['\"]\\)").find(sel)
            // Reads the attribute from the row element itself, not from a descendant.
            if (attrMatch != null) {
                return element.attr(attrMatch.groupValues[1]).ifEmpty { null }
            }

            // plain CSS selector
            if (sel.startsWith(".") || sel.startsWith("#") || sel.first().isLetter()) {
                val selected = element.select(sel).first()
                return selected?.text()?.trim()
            }

            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * A top-level array is used directly, and an object's "results" key is used by default. A
     * custom "results" path is only followed inside an object. Without a title selector nothing is
     * returned.
     */
    private fun parseJsonResults(
        data: Any,
        providerName: String,
        jsonFields: Map<String, Any?>,
        baseUrl: String?,
        detailedSearch: Boolean
    ): List<Map<String, Any?>> {
        val results = mutableListOf<Map<String, Any?>>()
        val resultsSelector = jsonFields["results"] as? String
        var arr: JSONArray? = if (resultsSelector != null && resultsSelector.isNotEmpty() && resultsSelector != ".") {
            if (data is JSONObject) getJsonArray(data, resultsSelector) else null
        } else {
            when (data) { is JSONArray -> data; is JSONObject -> getJsonArray(data, "results"); else -> null }
        }
        // Covers a custom results path given for a body that is itself an array: the array is used
        // as is.
        if (arr == null && data is JSONArray) arr = data
        if (arr == null) return emptyList()

        val titleSelector = jsonFields["title"] as? String ?: return emptyList()
        val urlSelector = jsonFields["url"] as? String
        val seedsSelector = jsonFields["seeds"] as? String
        val peersSelector = jsonFields["peers"] as? String
        val sizeSelector = jsonFields["size"] as? String
        val qualitySelector = jsonFields["quality"] as? String
        val hashSelector = jsonFields["hash"] as? String
        val isPackageSelector = jsonFields["isPackage"] as? String
        val subResultsSelector = jsonFields["sub_results"] as? String

        for (i in 0 until arr.length()) {
            try {
                val obj = arr.getJSONObject(i)
                val title = getJsonValue(obj, titleSelector)?.toString() ?: continue
                // The comparison ignores case, so a provider's placeholder entry is skipped
                // however it is capitalised.
                if (title.lowercase() == "no results returned") continue
                // With sub_results, one parent entry becomes several results. The title comes from
                // the parent, while url and hash come from each sub-object. A parent whose
                // sub_results path does not lead to an array contributes nothing.
                if (subResultsSelector != null) {
                    val subResults = getJsonArray(obj, subResultsSelector)
                    if (subResults == null) continue
                    for (j in 0 until subResults.length()) {
                        try {
                            val sub = subResults.getJSONObject(j)
                            var url = urlSelector?.let { getJsonValue(sub, it) }?.toString()
                            var hash = hashSelector?.let { getJsonValue(sub, it) }?.toString()
                            if (hash != null && Regex("^0+$").containsMatchIn(hash)) continue
                            if (url == null && hash != null) url = "magnet:?xt=urn:btih:$hash"
                            if (url != null) {
                                // buildResult reads seeds, peers, size, quality and hash from the
                                // sub-object, but reads isPackage from the parent.
                                val result = buildResult(title, url, obj, sub, providerName, jsonFields, baseUrl, detailedSearch,
                                    qualitySelector, seedsSelector, peersSelector, sizeSelector, hashSelector, isPackageSelector)
                                if (result != null) results.add(result)
                            }
                        } catch (e: Exception) {}
                    }
                } else {
                    var url = urlSelector?.let { getJsonValue(obj, it) }?.toString()
                    var hash = hashSelector?.let { getJsonValue(obj, it) }?.toString()
                    if (hash != null && Regex("^0+$").containsMatchIn(hash)) continue
                    if (url == null && hash != null) url = "magnet:?xt=urn:btih:$hash"
                    if (url != null) {
                        val result = buildResult(title, url, obj, null, providerName, jsonFields, baseUrl, detailedSearch,
                            qualitySelector, seedsSelector, peersSelector, sizeSelector, hashSelector, isPackageSelector)
                        if (result != null) results.add(result)
                    }
                }
            } catch (e: Exception) {}
        }
        return results
    }

    /**
     * Returns null when no usable link remains. That cannot happen in detailed mode, because the
     * link is then kept in subPageUrl.
     */
    private fun buildResult(
        title: String, url: String, parentObj: JSONObject, subObj: JSONObject?,
        providerName: String, jsonFields: Map<String, Any?>, baseUrl: String?,
        detailedSearch: Boolean, qualitySelector: String?, seedsSelector: String?,
        peersSelector: String?, sizeSelector: String?, hashSelector: String?, isPackageSelector: String?
    ): Map<String, Any?>? {
        val source = subObj ?: parentObj
        // Resolution runs before detailed mode takes the link, so subPageUrl holds the resolved
        // form.
        var resolvedUrl = if (baseUrl != null) resolveUrl(baseUrl, url) else url
        var subPageUrl: String? = null
        if (detailedSearch) { subPageUrl = resolvedUrl; resolvedUrl = "" }
        if (resolvedUrl.isNotEmpty() && subPageUrl == null) resolvedUrl = buildMagnetUrl(resolvedUrl, title)
        if (resolvedUrl.isEmpty() && subPageUrl == null) return null

        val hashFromField = hashSelector?.let { getJsonValue(source, it)?.toString() }
        // A hash from the field wins over one from the magnet link. In detailed mode the url is
        // empty, so only the field can supply a hash.
        val hash = hashFromField?.lowercase()
            ?: if (resolvedUrl.startsWith("magnet:")) Regex("btih:([a-zA-Z0-9]+)", RegexOption.IGNORE_CASE).find(resolvedUrl)?.groupValues?.get(1)?.lowercase()
            else null

        return mapOf(
            "title" to title,
            "url" to resolvedUrl,
            "subPageUrl" to subPageUrl,
            "size" to parseSize(if (sizeSelector != null) getJsonValue(source, sizeSelector)?.toString() else null),
            "seeds" to (if (seedsSelector != null) getJsonValue(source, seedsSelector)?.toString()?.let { Regex("[^0-9]").replace(it, "").toIntOrNull() } ?: 0 else 0),
            "peers" to (if (peersSelector != null) getJsonValue(source, peersSelector)?.toString()?.let { Regex("[^0-9]").replace(it, "").toIntOrNull() } ?: 0 else 0),
            "provider" to providerName,
            "isPackage" to (isPackageSelector != null && getJsonValue(parentObj, isPackageSelector) != null),
            "quality" to (if (qualitySelector != null) getJsonValue(source, qualitySelector)?.toString() ?: "Unknown" else "Unknown"),
            "hash" to hash
        )
    }

    /**
     * Walks a dotted path one key at a time. For example "data.items" reads "items" inside "data".
     * A missing key, or a step that is not an object, makes the result null, and JSON null is also
     * returned as null.
     */
    private fun getJsonValue(json: JSONObject, path: String): Any? {
        return try {
            var value: Any? = json
            for (key in path.split(".")) {
                value = if (value is JSONObject && value.has(key)) value.get(key) else null
            }
            if (value == JSONObject.NULL) null else value
        } catch (e: Exception) { null }
    }

    /**
     * Returns null when the value at the path exists but is not an array.
     */
    private fun getJsonArray(json: JSONObject, path: String): JSONArray? {
        return getJsonValue(json, path) as? JSONArray
    }

    /**
     * Only values starting with "/" are changed. Absolute links, magnet links and other relative
     * forms are returned unchanged.
     */
    private fun resolveUrl(base: String, url: String): String {
        return when {
            // A root-relative link keeps the base's scheme and host, whatever path the base has.
            url.startsWith("/") -> base.toHttpUrlOrNull()?.resolve(url)?.toString()
                ?: (base.substringBeforeLast('/') + url)
            else -> url
        }
    }

    /**
     * Any value not already starting with "magnet:?" is treated as a hash. For example "abc123"
     * with name "My File" becomes "magnet:?xt=urn:btih:abc123&dn=My%20File". An existing magnet
     * link keeps its own name.
     */
    private fun buildMagnetUrl(hash: String, name: String?): String {
        var magnet = hash
        if (!magnet.startsWith("magnet:?")) {
            magnet = "magnet:?xt=urn:btih:$hash"
            if (name != null) magnet += "&dn=${Uri.encode(name)}"
        }
        // A link that already has any tracker gets none added, so trackers are never duplicated.
        if (!magnet.contains("&tr=")) {
            magnet += trackers.joinToString("") { "&tr=${Uri.encode(it)}" }
        }
        return magnet
    }

    /**
     * A value that is all digits is taken as bytes. Otherwise text after a fixed marker character
     * is preferred when present, and a unit found in the text sets a power-of-1024 multiplier.
     * Example: "1.5 GB" gives 1.5 × 1073741824 = 1610612736.
     */
    private fun parseSize(sizeStr: String?): Long {
        if (sizeStr == null) return 0L
        val numericOnly = sizeStr.toLongOrNull()
        if (numericOnly != null) return numericOnly
        val match = Regex("\ud83d\udcbe\\s*([\\d.,]+\\s*\\w+)").find(sizeStr)
        val displayStr = match?.groupValues?.get(1) ?: sizeStr
        val lower = displayStr.lowercase()
        val multiplier = when {
            // The unit checks run in order from largest to smallest, and the first unit found
            // wins.
            lower.contains("tb") || lower.contains("tib") -> 1099511627776L
            lower.contains("gb") || lower.contains("gib") || lower.contains("go") -> 1073741824L
            lower.contains("mb") || lower.contains("mib") || lower.contains("mo") -> 1048576L
            lower.contains("kb") || lower.contains("kib") || lower.contains("ko") -> 1024L
            else -> 1L
        }
        // Commas are dropped as thousands separators, so "1,234 MB" becomes 1234 × 1048576 =
        // 1293942784.
        val numPart = displayStr.replace(",", "")
        val digitsOnly = Regex("[^\\d.]").replace(numPart, "")
        val number = digitsOnly.toDoubleOrNull()
        // Text with no parsable number gives 0, and fractional bytes are truncated.
        return if (number != null) (number * multiplier).toLong() else 0L
    }
}
