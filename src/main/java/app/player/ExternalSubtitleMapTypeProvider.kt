/*
 * Returns the KType of a non-nullable Map from String to String.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ExternalSubtitleMapTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Map<String, String>>()
}
