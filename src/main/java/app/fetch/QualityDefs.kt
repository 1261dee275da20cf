/*
 * Turns free-form release text into a quality key by testing each alias regex in DEFS order and
 * returning the first key that matches, and gives each key a numeric rank for comparing qualities.
 */
package app.fetch

object QualityDefs {
    data class Def(
        val key: String,
        val rank: Int,
        val aliases: Regex
    )

    private val DEFS = listOf(
        Def("4K", 100, Regex("2160p|4k|uhd", RegexOption.IGNORE_CASE)),
        Def("1080p", 80, Regex("1080p|1080i|fhd", RegexOption.IGNORE_CASE)),
        Def("720p", 60, Regex("720p|\\bhd\\b", RegexOption.IGNORE_CASE)),
        Def("480p", 40, Regex("480p|\\bsd\\b", RegexOption.IGNORE_CASE))
    )

    /**
     * Adds 2160p as a second 4K spelling, and unknown at rank 0, the fallback that
     * resolveQualityKey returns.
     */
    val ranks: Map<String, Int> = DEFS.associate { it.key to it.rank } + mapOf(
        "2160p" to 100,
        "unknown" to 0
    )

    fun resolveQuality(text: String): String {
        for (def in DEFS) {
            if (def.aliases.containsMatchIn(text)) {
                return def.key
            }
        }
        return "Unknown"
    }

    fun resolveQualityKey(text: String): String {
        for (def in DEFS) {
            if (def.aliases.containsMatchIn(text)) {
                return def.key
            }
        }
        return "unknown"
    }
}
