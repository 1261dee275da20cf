/*
 * A long constant typed as the built-in long; toString renders 5 as "5.toLong()".
 */
package constantvalues

import descriptors.ModuleDeclaration

import types.SimpleTypeRef

class LongValue(value: Long) : NumberValue<Long>(value) {
  override fun getType(module: ModuleDeclaration): SimpleTypeRef = module.builtIns.longType
  override fun toString() = "${value.toLong()}.toLong()"
}
