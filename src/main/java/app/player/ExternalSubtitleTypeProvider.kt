/*
 * Returns the non-nullable String KType from typeOf on every call.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ExternalSubtitleTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
