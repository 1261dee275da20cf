/*
 * Builds Preferences instances: an empty one constructed with true, and one built with false and
 * then filled through putAll.
 */
package app.prefs

object PreferencesFactory {
    fun emptyPreferences(): Preferences {
        return MutablePreferences(mutableMapOf(), true)
    }

    fun preferencesOf(vararg pairs: Preferences.PreferencePair): MutablePreferences {
        return MutablePreferences(mutableMapOf(), false).apply {
            putAll(*pairs)
        }
    }
}
