package app.fetch

/** Converts info hashes into usable magnet links, appending shared trackers. */
object MagnetLinks {
    private val TRACKERS =
        listOf(
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.demonii.com:1337/announce",
            "udp://tracker.coppersurfer.tk:6969/announce",
            "udp://tracker.leechers-paradise.org:6969/announce",
            "udp://tracker.zer0day.to:1337/announce",
            "udp://tracker.openbittorrent.com:80/announce",
            "udp://coppersurfer.tk:6969/announce",
            "udp://glotorrents.pw:6969/announce",
            "udp://tracker.torrent.eu.org:451/announce",
        )

    private fun trackerParam(url: String): String =
        "&tr=${SearchUrlBuilder.urlEncode(url)}"

    /** Build a magnet link from a bare hash or magnet input, appending trackers. */
    fun buildMagnet(
        magnetOrHash: String,
        displayName: String?,
    ): String {
        var magnet = magnetOrHash
        // Input that is already a magnet is kept as is, and displayName is used only for a bare
        // hash.
        if (!magnet.startsWith("magnet:?")) {
            magnet = "magnet:?xt=urn:btih:$magnet"
            if (!displayName.isNullOrEmpty()) magnet += "&dn=${SearchUrlBuilder.urlEncode(displayName)}"
        }
        // Trackers are all-or-nothing: any existing "&tr=" means none are added.
        if (!magnet.contains("&tr=")) {
            magnet += TRACKERS.joinToString("") { trackerParam(it) }
        }
        return magnet
    }

    private val BTIH_REGEX = Regex("btih:([a-zA-Z0-9]+)", RegexOption.IGNORE_CASE)
    /**
     * Word boundaries stop a 40-character slice of a longer hex run from matching.
     */
    private val HASH_REGEX = Regex("\\b([a-fA-F0-9]{40})\\b")

    /** Extract an info hash from a magnet URI or a plain 40-char hex string. */
    fun extractInfoHash(url: String): String? {
        // A btih value wins over a bare hex match. It accepts any alphanumeric run, not only 40
        // hex characters.
        BTIH_REGEX.find(url)?.let { return it.groupValues[1].lowercase() }
        HASH_REGEX.find(url)?.let { return it.groupValues[1].lowercase() }
        return null
    }
}
