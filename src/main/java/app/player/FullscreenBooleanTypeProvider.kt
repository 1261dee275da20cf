package app.player

import functions.VoidAction
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Boolean type on every call.
 */
internal object FullscreenBooleanTypeProvider : VoidAction {
    override fun invoke(): KType = typeOf<Boolean>()
}
