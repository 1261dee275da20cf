package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the nullable String type, the type its setter takes, on every call.
 */
internal object AudioUriTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String?>()
}
