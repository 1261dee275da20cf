/*
 * Returns the non-nullable PlaybackFlags KType from typeOf on every call.
 */
package app.player

import records.PlaybackFlags
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PlaybackFlagsTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<PlaybackFlags>()
}
