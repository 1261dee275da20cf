/*
 * Turns a release title into a tag map holding quality, HDR and audio lists, codec, video type and
 * languages, with group always null. Quality comes from the CAM pattern first and `QualityDefs`
 * otherwise, video type follows a fixed precedence, and languages come from `LanguageDetector`.
 */
package app.fetch

import java.util.Locale

object ReleaseInfoParser {

    /**
     * Word boundaries keep "cam" or "scr" inside longer words from counting. A hit overrides
     * QualityDefs.resolveQuality.
     */
    private val CAM_PATTERN        = Regex("\\b(?:cam|telesync|telecine|scr|screener)\\b", RegexOption.IGNORE_CASE)
    /**
     * The REMUX, BluRay and WEB checks are tried in that order, so "BluRay.REMUX" is reported as
     * REMUX.
     */
    private val REMUX_PATTERN      = Regex("remux", RegexOption.IGNORE_CASE)
    private val BLURAY_PATTERN     = Regex("bluray|bdrip|brrip", RegexOption.IGNORE_CASE)
    private val WEB_PATTERN        = Regex("web-?dl|web-?rip|web", RegexOption.IGNORE_CASE)
    /**
     * Only the first codec hit is kept, so "x265.HEVC" yields X265.
     */
    private val CODEC_PATTERN      = Regex("x264|h264|x265|h265|hevc|avc", RegexOption.IGNORE_CASE)
    /**
     * Longer alternatives come first so that "hdr10+" is not cut short to "hdr". The lookahead
     * rejects hits inside words, such as "hdr" in "hdrip" or "dv" in "dvdrip".
     */
    private val HDR_PATTERN        = Regex("(?:hdr10\\+|hdr10|hdr|dv|dolby\\s?vision)(?![a-z0-9])", setOf(RegexOption.IGNORE_CASE))
    private val WHITESPACE_PATTERN = Regex("\\s")
    /**
     * "dts-?hd" comes before "dts" so that "dts-hd" is kept whole.
     */
    private val AUDIO_PATTERN      = Regex("dd\\+|dolby\\s?digital(\\s?plus)?|truehd|atmos|dts-?hd|dts|aac|ac3|eac3", setOf(RegexOption.IGNORE_CASE))

    fun parseTags(title: String): Map<String, Any?> {
        val lc = title.lowercase(Locale.ROOT)

        val quality: String? = when {
            CAM_PATTERN.containsMatchIn(lc) -> "CAM"
            else -> QualityDefs.resolveQuality(lc)
        }

        val videoType: String? = when {
            REMUX_PATTERN.containsMatchIn(lc)   -> "REMUX"
            BLURAY_PATTERN.containsMatchIn(lc)  -> "BluRay"
            WEB_PATTERN.containsMatchIn(lc)     -> "WEB-DL"
            else -> null
        }

        val codec = CODEC_PATTERN.find(lc)?.value?.uppercase(Locale.ROOT)

        // Distinct HDR tags, upper-cased with whitespace removed
        val hdr = HDR_PATTERN.findAll(title)
            .map { m -> WHITESPACE_PATTERN.replace(m.value.uppercase(Locale.ROOT), "") }
            .toSet()
            .toList()

        // Distinct audio tags, upper-cased
        val audio = AUDIO_PATTERN.findAll(title)
            .map { m -> m.value.uppercase(Locale.ROOT) }
            .toSet()
            .toList()

        val languages = LanguageDetector.detectLanguages(title)

        return mapOf(
            "quality"   to quality,
            "hdr"       to hdr,
            "audio"     to audio,
            "codec"     to codec,
            "videoType" to videoType,
            "languages" to languages,
            "group"     to null,
        )
    }
}
