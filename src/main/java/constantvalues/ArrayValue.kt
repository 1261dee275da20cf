/*
 * Holds a list of constants and reports the fixed type passed in.
 */
package constantvalues

import types.TypeRef

class ArrayValue(value: List<ConstantValue<*>?>, val type: TypeRef) : ListConstantValue(value, { type })
