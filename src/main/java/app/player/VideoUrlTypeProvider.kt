package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable String type, the type its setter takes, on every call.
 */
internal object VideoUrlTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
