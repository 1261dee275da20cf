/*
 * Gives the KType for Boolean, fixed at compile time by typeOf.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val autoEnterPipTypeProvider: () -> KType get() = { typeOf<Boolean>() }
