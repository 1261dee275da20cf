/*
 * Gives the KType for List<String>, fixed at compile time by typeOf.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val autoFrameRateMatchingListTypeProvider: () -> KType get() = { typeOf<List<String>>() }
