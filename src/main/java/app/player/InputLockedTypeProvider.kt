/*
 * Each call yields the KType for Boolean, built once by typeOf at compile time.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val inputLockedTypeProvider: () -> KType get() = { typeOf<Boolean>() }
