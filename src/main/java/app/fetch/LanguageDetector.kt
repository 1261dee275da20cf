/*
 * Scans a free-text stream label for language mentions and reduces them to short language codes.
 * Keyword hits from a case-insensitive regex are looked up in the name table, while flag emojis
 * are found by substring search over the flag table. Both feed one set of specific codes, and the
 * multi/dual markers are kept apart as a fallback. The object holds only immutable tables, so
 * calls share no mutable state.
 */
package app.fetch

import kotlin.text.Regex
import kotlin.text.RegexOption

// Detects the languages named in a stream's name/title, by keywords and flag emojis.
// Returns language codes; "multi"/"dual" are returned only when no specific language was found.
object LanguageDetector {

    /**
     * Keys are lowercase because detectLanguages lowercases each regex match before lookup, so a
     * matched word yields a code only if its lowercase form is a key here. Many keys collapse to
     * one code: "ger", "deutsch" and "german" all give "de". "multi" and "dual" map to themselves
     * and serve as markers that detectLanguages sorts into a separate set.
     */
    private val languageByName = mapOf(
        // multi-audio
        "multi" to "multi",
        "multi audio" to "multi",
        "dual" to "dual",
        "dual audio" to "dual",
        // French
        "french" to "fr",
        "truefrench" to "fr",
        "vff" to "fr",
        "vfi" to "fr",
        "vof" to "fr",
        "vostfr" to "fr",
        "subfrench" to "fr",
        "fre" to "fr",
        "fra" to "fr",
        "fr" to "fr",
        // English
        "english" to "en",
        "eng" to "en",
        "en" to "en",
        // Italian
        "italian" to "it",
        "ita" to "it",
        "it" to "it",
        // Spanish
        "spanish" to "es",
        "spa" to "es",
        "esp" to "es",
        "es" to "es",
        "latino" to "es",
        "lat" to "es",
        // German
        "german" to "de",
        "ger" to "de",
        "deu" to "de",
        "deutsch" to "de",
        "de" to "de",
        // Russian
        "russian" to "ru",
        "rus" to "ru",
        "ru" to "ru",
        // Dutch
        "dutch" to "nl",
        "dut" to "nl",
        "nld" to "nl",
        "nl" to "nl",
        // Polish
        "polish" to "pl",
        "pol" to "pl",
        "pl" to "pl",
        // Portuguese
        "portuguese" to "pt",
        "por" to "pt",
        "pt" to "pt",
        // Japanese
        "japanese" to "ja",
        "jpn" to "ja",
        "jp" to "ja",
        "ja" to "ja",
        // Chinese
        "chinese" to "zh",
        "chi" to "zh",
        "zho" to "zh",
        "cn" to "zh",
        "zh" to "zh",
        // Korean
        "korean" to "ko",
        "kor" to "ko",
        "kr" to "ko",
        "ko" to "ko",
        // Hindi
        "hindi" to "hi",
        "hin" to "hi",
        "hi" to "hi",
        // Arabic
        "arabic" to "ar",
        "ara" to "ar",
        "ar" to "ar",
        // Turkish
        "turkish" to "tr",
        "tur" to "tr",
        "tr" to "tr",
        // Nordic
        "swedish" to "sv",
        "swe" to "sv",
        "sv" to "sv",
        "danish" to "da",
        "dan" to "da",
        "da" to "da",
        "norwegian" to "no",
        "nor" to "no",
        "no" to "no",
        "finnish" to "fi",
        "fin" to "fi",
        "fi" to "fi",
        // Central / Southern Europe
        "czech" to "cs",
        "cze" to "cs",
        "ces" to "cs",
        "cs" to "cs",
        "greek" to "el",
        "gre" to "el",
        "ell" to "el",
        "el" to "el",
        "hungarian" to "hu",
        "hun" to "hu",
        "hu" to "hu",
        "romanian" to "ro",
        "rum" to "ro",
        "ron" to "ro",
        "ro" to "ro",
        // Southeast Asian
        "thai" to "th",
        "tha" to "th",
        "th" to "th",
        "vietnamese" to "vi",
        "vie" to "vi",
        "vi" to "vi",
        "indonesian" to "id",
        "ind" to "id",
        "id" to "id",
        // Other major
        "ukrainian" to "uk",
        "ukr" to "uk",
        "uk" to "uk",
        "hebrew" to "he",
        "heb" to "he",
        "he" to "he",
        "bengali" to "bn",
        "ben" to "bn",
        "bn" to "bn",
        // South Asian, Southeast Asian and Persian
        "tamil" to "ta",
        "tam" to "ta",
        "ta" to "ta",
        "telugu" to "te",
        "tel" to "te",
        "te" to "te",
        "malay" to "ms",
        "may" to "ms",
        "msa" to "ms",
        "ms" to "ms",
        "tagalog" to "tl",
        "tgl" to "tl",
        "tl" to "tl",
        "filipino" to "fil",
        "fil" to "fil",
        "urdu" to "ur",
        "urd" to "ur",
        "ur" to "ur",
        "persian" to "fa",
        "per" to "fa",
        "fas" to "fa",
        "fa" to "fa"
    )

    /**
     * Keys are matched by plain substring search, so each must be the exact flag emoji. Several
     * flags share a code, such as the US and UK flags both giving "en"; the set in detectLanguages
     * keeps such repeats as one entry.
     */
    private val languageByFlag = mapOf(
        "🇫🇷" to "fr",
        "🇬🇧" to "en",
        "🇺🇸" to "en",
        "🇮🇹" to "it",
        "🇪🇸" to "es",
        "🇲🇽" to "es",
        "🇩🇪" to "de",
        "🇷🇺" to "ru",
        "🇳🇱" to "nl",
        "🇵🇱" to "pl",
        "🇵🇹" to "pt",
        "🇧🇷" to "pt",
        "🇯🇵" to "ja",
        "🇨🇳" to "zh",
        "🇰🇷" to "ko",
        "🇮🇳" to "hi",
        "🇸🇦" to "ar",
        "🇹🇷" to "tr",
        "🇸🇪" to "sv",
        "🇩🇰" to "da",
        "🇳🇴" to "no",
        "🇫🇮" to "fi",
        "🇨🇿" to "cs",
        "🇬🇷" to "el",
        "🇭🇺" to "hu",
        "🇷🇴" to "ro",
        "🇹🇭" to "th",
        "🇻🇳" to "vi",
        "🇮🇩" to "id",
        "🇺🇦" to "uk",
        "🇮🇱" to "he",
        "🇧🇩" to "bn",
        "🇵🇭" to "tl",
        "🇲🇾" to "ms",
        "🇵🇰" to "ur",
        "🇮🇷" to "fa",
        "🇹🇼" to "zh"
    )

    // Word-bounded so that short keywords like "lat" do not match inside longer words like "Latin"
    private val languagePattern = Regex(
        """\b(multi|dual|french|truefrench|vff|vfi|vof|vostfr|subfrench|english|eng|ita|italian|ger|german|spa|spanish|esp|rus|russian|dutch|dut|polish|pol|portuguese|por|japanese|jpn|chinese|chi|korean|kor|hindi|hin|arabic|ara|turkish|tur|swedish|swe|danish|dan|norwegian|nor|finnish|fin|czech|cze|greek|gre|hungarian|hun|romanian|rum|thai|tha|vietnamese|vie|indonesian|ind|ukrainian|ukr|hebrew|heb|bengali|ben|tamil|tam|telugu|tel|malay|may|tagalog|tgl|filipino|fil|urdu|urd|persian|per|fre|fra|deu|nld|zho|latino|lat|deutsch)\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Example: "Movie MULTI VFF ENG 🇫🇷" matches MULTI, VFF and ENG, giving multi, fr and en. The
     * flag adds fr again, which changes nothing, so the result is [fr, en]. For "Show Dual" the
     * only hit is dual, so the result is [dual], and text with no hits gives an empty list.
     */
    fun detectLanguages(text: String): List<String> {
        // mutableSetOf keeps insertion order, so keyword codes come out in text order, followed by
        // flag codes in table order.
        val specific = mutableSetOf<String>()
        val multi = mutableSetOf<String>()
        for (match in languagePattern.findAll(text)) {
            // IGNORE_CASE lets matches arrive in any case, so lowercasing turns "ENG" into the key
            // "eng"; a match with no table entry is skipped.
            val lang = languageByName[match.value.lowercase()] ?: continue
            if (lang == "multi" || lang == "dual") multi.add(lang) else specific.add(lang)
        }
        // The loop walks the flag table, not the text, so a flag that appears several times in the
        // text is still added only once.
        for ((flag, lang) in languageByFlag) {
            if (text.contains(flag)) specific.add(lang)
        }
        // The markers are returned only when no specific code was found. If both are empty, the
        // result is an empty list; if both "multi" and "dual" occur, both are returned.
        return (specific.ifEmpty { multi }).toList()
    }
}
