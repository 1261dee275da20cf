package app.player

import functions.VoidAction
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns a map type whose String keys and values are both non-nullable.
 */
internal object StringMapTypeProvider : VoidAction {
    override fun invoke(): KType = typeOf<Map<String, String>>()
}
