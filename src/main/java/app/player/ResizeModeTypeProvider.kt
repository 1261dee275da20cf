package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf fixes the type at compile time; each call returns Double.
 */
public val resizeModeTypeProvider: () -> KType get() = { typeOf<Double>() }
