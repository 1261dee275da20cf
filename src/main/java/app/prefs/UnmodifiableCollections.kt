/*
 * Wraps collections in read-only views; the set is copied first, while the map wrapper still shows
 * later changes to its source.
 */
package app.prefs

import java.util.Collections

internal object UnmodifiableCollections {
    fun <T : Any> readOnlySet(source: Set<T>): Set<T> {
        return Collections.unmodifiableSet(source.toSet())
    }

    fun <K : Any, V : Any> readOnlyMap(source: Map<K, V>): Map<K, V> {
        return Collections.unmodifiableMap(source)
    }
}
