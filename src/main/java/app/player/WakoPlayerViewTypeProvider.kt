/*
 * Gives the KType for WakoPlayerView, fixed at compile time by typeOf.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public val wakoPlayerViewTypeProvider: () -> KType get() = { typeOf<WakoPlayerView>() }
