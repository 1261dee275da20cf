package app.player

import functions.VoidAction
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable String type on every call.
 */
internal object VideoTitleTypeProvider : VoidAction {
    override fun invoke(): KType = typeOf<String>()
}
