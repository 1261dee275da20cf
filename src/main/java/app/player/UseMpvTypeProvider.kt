/*
 * Returns the non-nullable Boolean KType from typeOf on every call.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object UseMpvTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
