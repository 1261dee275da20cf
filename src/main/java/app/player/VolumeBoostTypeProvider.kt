/*
 * Gives the KType for Double, fixed at compile time by typeOf.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val volumeBoostTypeProvider: () -> KType get() = { typeOf<Double>() }
