/*
 * A short constant typed as the built-in short; toString widens to Int, so 7 prints "7.toShort()".
 */
package constantvalues

import descriptors.ModuleDeclaration

import types.SimpleTypeRef

class ShortValue(value: Short) : NumberValue<Short>(value) {
  override fun getType(module: ModuleDeclaration): SimpleTypeRef = module.builtIns.shortType
  override fun toString() = "${value.toInt()}.toShort()"
}
