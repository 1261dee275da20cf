/*
 * The null constant, typed as the module's built-in nullable Nothing type.
 */
package constantvalues

import descriptors.ModuleDeclaration

import types.SimpleTypeRef

class NullValue : ConstantValue<Nothing?>(null) {
  override fun getType(module: ModuleDeclaration): SimpleTypeRef = module.builtIns.nullableNothingType
}
