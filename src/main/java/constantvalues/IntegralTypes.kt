/*
 * Lists the module's built-in int, long, byte and short types, in that order.
 */
package constantvalues

import descriptors.ModuleDeclaration

import types.SimpleTypeRef

fun ModuleDeclaration.getIntegralTypes(): Collection<SimpleTypeRef> {
  return listOf(
    builtIns.intType,
    builtIns.longType,
    builtIns.byteType,
    builtIns.shortType,
  )
}
