/*
 * Gives the KType of non-null Boolean, fixed at compile time by typeOf.
 */
package app.player

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val statusBarHiddenTypeProvider: () -> KType get() = { typeOf<Boolean>() }
