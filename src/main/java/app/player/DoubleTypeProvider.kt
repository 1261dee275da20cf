/*
 * Returns the non-nullable Double KType from typeOf on every call.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Double>()
}
