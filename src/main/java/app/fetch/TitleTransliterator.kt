package app.fetch

import java.text.Normalizer

/**
 * Gives a release title in plain Latin letters so that it compares with the Latin titles the
 * matcher searches for: Cyrillic letters are spelled out, accents are dropped.
 */
object TitleTransliterator {
    private val CYRILLIC = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "",
        'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya", 'і' to "i", 'ї' to "yi",
        'є' to "ye", 'ґ' to "g",
    )
    private val MARKS = Regex("\\p{Mn}+")

    /** Expects lowercase text, as its caller lowercases first. */
    fun transliterate(text: String): String {
        val spelled = buildString { for (c in text) append(CYRILLIC[c] ?: c) }
        return MARKS.replace(Normalizer.normalize(spelled, Normalizer.Form.NFD), "")
    }
}
