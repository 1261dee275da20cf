package app.fetch

import org.jsoup.Jsoup

/**
 * Fetches a result's sub page (a provider's detail page) and finds the link the source is played
 * from on it: StreamParser puts what this returns into the source's url.
 */
object PageFetcher {
    /** The same bound StreamParser uses for a provider that sets no timeout. */
    private const val TIMEOUT_MS = 15000L
    private val MAGNET = Regex("magnet:\\?[^\\s\"'<>]+")

    /** The first magnet link on the page (an anchor's, else one in its text), or null. */
    suspend fun fetch(url: String): String? {
        val body = UrlFetcher.get(url, TIMEOUT_MS)
        return Jsoup.parse(body).selectFirst("a[href^=magnet:]")?.attr("href")
            ?: MAGNET.find(body)?.value
    }
}
