package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf fixes the type at compile time; each call returns Double.
 */
public val decoderPriorityTypeProvider: () -> KType get() = { typeOf<Double>() }
