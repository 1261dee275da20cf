// Stand-in for Expo's module runtime (expo.modules.kotlin): the definition DSL that the app's
// modules are written in, with only the members they call.
@file:Suppress("FunctionName", "UNCHECKED_CAST", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A function JavaScript can call: its parameter types, as declared, and its body. */
class FunctionDefinition(
  val name: String,
  val isAsync: Boolean,
  val parameterTypes: List<KType>,
  val body: (Array<Any?>) -> Any?,
) {
  /** A trailing Promise parameter means the body answers through it instead of returning. */
  val takesPromise: Boolean get() = parameterTypes.lastOrNull()?.classifier == Promise::class
}

/** A prop setter, with the type its value is converted to. */
class PropDefinition(val name: String, val type: KType, val setter: (View, Any?) -> Unit)

class ViewDefinition(
  val viewClass: KClass<out View>,
  val events: Set<String>,
  val props: Map<String, PropDefinition>,
)

/** What a module's definition() gives the host. */
class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, FunctionDefinition>,
  val view: ViewDefinition?,
  val onActivityEntersForeground: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
)

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionBuilder(private val module: Module) {
  private var name: String = module.javaClass.simpleName
  private val events = linkedSetOf<String>()
  private val functions = linkedMapOf<String, FunctionDefinition>()
  private var view: ViewDefinition? = null
  private val foreground = mutableListOf<() -> Unit>()
  private val destroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun function(name: String, isAsync: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, isAsync, types, body)
  }

  inline fun <R> Function(name: String, noinline body: () -> R) =
    function(name, false, emptyList()) { _ -> body() }
  // A lambda without parameters is the function without arguments, not one taking `it`.
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) =
    function(name, false, listOf(typeOf<P0>())) { args -> body(args[0] as P0) }
  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { args -> body(args[0] as P0, args[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, noinline body: (P0, P1, P2) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Function(name: String, noinline body: (P0, P1, P2, P3, P4) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> Function(name: String, noinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> Function(name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7, R> Function(name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R) =
    function(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6, args[7] as P7) }
  /**
   * Unlike Expo, where Function and AsyncFunction return a component that calls such as runOnQueue
   * can be chained on, these overloads return Unit and only record the definition.
   */
  inline fun <R> AsyncFunction(name: String, noinline body: () -> R) =
    function(name, true, emptyList()) { _ -> body() }
  // A lambda without parameters is the function without arguments, not one taking `it`.
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    function(name, true, listOf(typeOf<P0>())) { args -> body(args[0] as P0) }
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { args -> body(args[0] as P0, args[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R) =
    function(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6, args[7] as P7) }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  fun OnActivityEntersForeground(block: () -> Unit) {
    foreground.add(block)
  }

  fun OnDestroy(block: () -> Unit) {
    destroy.add(block)
  }

  internal fun build() = ModuleDefinitionData(name, events, functions, view, foreground, destroy)
}

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val events = linkedSetOf<String>()
  private val props = linkedMapOf<String, PropDefinition>()

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun prop(name: String, type: KType, setter: (View, Any?) -> Unit) {
    props[name] = PropDefinition(name, type, setter)
  }

  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) =
    prop(name, typeOf<P>()) { view, value -> body(view as V, value as P) }

  internal fun build() = ViewDefinition(viewClass, events, props)
}
