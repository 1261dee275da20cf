package app.player

import functions.VoidAction
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Double type on every call.
 */
internal object DoubleTypeProviderX : VoidAction {
    override fun invoke(): KType = typeOf<Double>()
}
