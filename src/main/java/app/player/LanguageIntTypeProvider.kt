/*
 * Returns the non-nullable Int KType from typeOf on every call.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LanguageIntTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
