// Stand-in for Expo's module runtime (expo.modules.kotlin). This is the part of the host that
// holds the app's modules and views: it creates them, serves JavaScript's calls by module and
// function name (converting JavaScript values to each declared parameter type), applies props,
// passes events back and tells modules of the activity's lifecycle.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AppContext(context: ReactContext, moduleClasses: List<Class<out Module>>) {
  /** What each module and view sends: the sender ("Module" or "Module#tag"), event name, payload. */
  fun interface EventListener {
    fun onEvent(sender: String, name: String, payload: Any?)
  }

  val reactContext: Context? = context

  val currentActivity: Activity? get() = (reactContext as ReactContext).currentActivity

  var eventListener: EventListener? = null

  private val modules: Map<String, Pair<Module, ModuleDefinitionData>>

  @PublishedApi
  internal val views = linkedMapOf<Int, View>()
  private val viewModules = hashMapOf<View, String>()
  private var nextTag = 1

  init {
    modules = moduleClasses.map { cls ->
      val module = cls.getDeclaredConstructor().newInstance()
      module.attach(this)
      val data = module.definition()
      data.name to (module to data)
    }.toMap(linkedMapOf())
  }

  val moduleNames: List<String> get() = modules.keys.toList()

  inline fun <reified T : View> findView(tag: Int): T? = views[tag] as? T

  /**
   * Calls [function] of [module] with JavaScript values; the answer comes through [promise],
   * whether the function returns it or takes the promise itself.
   */
  fun callFunction(module: String, function: String, args: List<Any?>, promise: Promise) {
    val def = modules[module]?.second?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not defined", null)
    val types = if (def.takesPromise) def.parameterTypes.dropLast(1) else def.parameterTypes
    val converted = try {
      if (args.size > types.size) throw IllegalArgumentException("$module.$function takes ${types.size} arguments, got ${args.size}")
      types.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
    } catch (e: IllegalArgumentException) {
      return promise.reject("ERR_ARGUMENT_CAST", e.message, e)
    }
    try {
      val result = def.body((if (def.takesPromise) converted + promise else converted).toTypedArray())
      if (!def.takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.javaClass.name, e)
    }
  }

  /** Creates the view that [module] registers, applies [props] and gives it its tag. */
  fun createView(module: String, context: Context, props: Map<String, Any?>): View {
    val def = modules[module]?.second?.view
      ?: throw IllegalArgumentException("$module registers no view")
    val view = def.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
    val tag = nextTag++
    view.id = tag
    views[tag] = view
    viewModules[view] = module
    setProps(tag, props)
    return view
  }

  fun setProps(tag: Int, props: Map<String, Any?>) {
    val view = views[tag] ?: throw IllegalArgumentException("no view with tag $tag")
    val def = modules.getValue(viewModules.getValue(view)).second.view!!
    for ((name, value) in props) {
      val prop = def.props[name] ?: throw IllegalArgumentException("${viewModules[view]} has no prop '$name'")
      prop.setter(view, convert(value, prop.type))
    }
  }

  internal fun sendModuleEvent(module: Module, name: String, body: Any?) {
    val entry = modules.values.firstOrNull { it.first === module }
      ?: throw IllegalStateException("${module.javaClass.simpleName} is not registered")
    require(name in entry.second.events) { "${entry.second.name} did not declare the event '$name'" }
    eventListener?.onEvent(entry.second.name, name, body)
  }

  internal fun sendViewEvent(view: ExpoView, name: String, payload: Any?) {
    val module = viewModules[view] ?: throw IllegalStateException("${view.javaClass.simpleName} was not created by the host")
    require(name in modules.getValue(module).second.view!!.events) { "$module's view did not declare the event '$name'" }
    eventListener?.onEvent("$module#${view.id}", name, payload)
  }

  fun onActivityEntersForeground() {
    modules.values.forEach { (_, data) -> data.onActivityEntersForeground.forEach { it() } }
  }

  fun onDestroy() {
    modules.values.forEach { (_, data) -> data.onDestroy.forEach { it() } }
  }

  companion object {
    /**
     * Converts a JavaScript value (Double, String, Boolean, List, Map or null) to [type], as the
     * host does for each declared parameter and prop; a value that does not fit is refused.
     */
    fun convert(value: Any?, type: KType): Any? {
      // Without kotlin-reflect a KType names its Java class: enough to tell JavaScript what was wrong.
      val name = type.toString().removeSuffix(" (Kotlin reflection is not available)")
      if (value == null) {
        if (type.isMarkedNullable) return null
        throw IllegalArgumentException("null given where $name is expected")
      }
      val cls = type.classifier as? KClass<*> ?: return value
      fun fail(): Nothing = throw IllegalArgumentException("${value.javaClass.simpleName} '$value' cannot be converted to $name")
      fun element(i: Int): KType = type.arguments.getOrNull(i)?.type ?: typeOf<Any?>()
      return when (cls) {
        Any::class -> value
        Int::class -> (value as? Number ?: fail()).toInt()
        Long::class -> (value as? Number ?: fail()).toLong()
        Double::class -> (value as? Number ?: fail()).toDouble()
        Float::class -> (value as? Number ?: fail()).toFloat()
        Boolean::class -> value as? Boolean ?: fail()
        String::class -> value as? String ?: fail()
        IntArray::class -> (value as? List<*> ?: fail()).map { convert(it, typeOf<Int>()) as Int }.toIntArray()
        List::class, Collection::class, Iterable::class -> (value as? List<*> ?: fail()).map { convert(it, element(0)) }
        Map::class -> (value as? Map<*, *> ?: fail()).entries.associate { (k, v) -> k.toString() to convert(v, element(1)) }
        else -> if (cls.isInstance(value)) value else fail()
      }
    }
  }
}
