/*
 * Gives the KType for nullable String, so its isMarkedNullable is true.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val mpvHwDecModeTypeProvider: () -> KType get() = { typeOf<String?>() }
