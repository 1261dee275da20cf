package functions

import kotlin.reflect.KType

/**
 * A function without arguments that gives a type: what the player's type-provider objects are,
 * interchangeable with the `() -> KType` lambdas beside them.
 */
interface VoidAction : () -> KType
