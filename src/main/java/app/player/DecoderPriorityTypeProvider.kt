package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf fixes the type at compile time; each call returns String, the type its setter takes.
 */
public val decoderPriorityTypeProvider: () -> KType get() = { typeOf<String>() }
