// Stand-in for Expo's module runtime (expo.modules.kotlin): only what the app's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module; the host creates it, gives it its AppContext and reads definition() once. */
abstract class Module {
  private var context: AppContext? = null

  val appContext: AppContext
    get() = context ?: throw IllegalStateException("${javaClass.simpleName} was not created by the host")

  internal fun attach(appContext: AppContext) {
    context = appContext
  }

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JavaScript; the name must be one the module declared in Events(…). */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.sendModuleEvent(this, name, body)
  }
}
