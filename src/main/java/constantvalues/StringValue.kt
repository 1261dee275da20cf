/*
 * A string constant typed as the built-in string; toString wraps the value in double quotes, so
 * abc prints "abc".
 */
package constantvalues

import descriptors.ModuleDeclaration

import types.SimpleTypeRef

class StringValue(value: String) : ConstantValue<String>(value) {
  override fun getType(module: ModuleDeclaration): SimpleTypeRef = module.builtIns.stringType
  override fun toString() = "\"$value\""
}
