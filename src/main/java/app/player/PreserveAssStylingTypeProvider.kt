/*
 * Gives the KType for String?, a nullable String marked nullable in the KType.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val preserveAssStylingTypeProvider: () -> KType get() = { typeOf<String?>() }
