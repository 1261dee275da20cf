/*
 * Preferences is an abstract read-only view whose keys are equal whenever their names match. Both
 * conversions copy asMap() into a new map, so later edits to the result do not reach this
 * instance.
 */
package app.prefs

abstract class Preferences {
    abstract fun asMap(): Map<Key<*>, Any>

    abstract fun <T> get(key: Key<T>): T?

    fun toMutablePreferences(): MutablePreferences {
        return MutablePreferences(asMap().toMutableMap(), false)
    }

    fun toPreferences(): Preferences {
        return MutablePreferences(asMap().toMutableMap(), true)
    }

    class Key<T>(private val name: String) {
        fun getName(): String = name

        override fun equals(other: Any?): Boolean {
            // The type parameter is ignored, so Key<Int>("a") equals Key<String>("a").
            return other is Key<*> && name == other.name
        }

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = name
    }

    abstract class PreferencePair
}
