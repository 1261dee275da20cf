package app.player

import functions.VoidAction
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Int type on every call.
 */
internal object ProgressIntTypeProvider : VoidAction {
    override fun invoke(): KType = typeOf<Int>()
}
