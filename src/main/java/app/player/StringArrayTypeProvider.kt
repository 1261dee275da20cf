/*
 * Returns the nullable String KType from typeOf on every call.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringArrayTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String?>()
}
