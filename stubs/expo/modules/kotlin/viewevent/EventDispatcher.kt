// Stand-in for Expo's module runtime (expo.modules.kotlin): only what the app's views call.
@file:Suppress("FunctionName", "UNUSED_PARAMETER")

package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/**
 * `val onPress by EventDispatcher()`: the property's name is the event's name, and calling it
 * sends the payload to JavaScript through the view's AppContext.
 */
class ViewEventDelegate<T> {
  operator fun getValue(thisRef: View, property: KProperty<*>): (T) -> Unit = { payload ->
    val view = thisRef as? ExpoView
      ?: throw IllegalStateException("${thisRef.javaClass.simpleName} is not an ExpoView")
    view.appContext.sendViewEvent(view, property.name, payload)
  }
}

/** An event whose payload is a map. */
fun View.EventDispatcher(): ViewEventDelegate<Map<String, Any>> = ViewEventDelegate()

/** An event with a payload of the given type. */
fun <T> View.EventDispatcher(coalescingKey: ((T) -> Short)? = null): ViewEventDelegate<T> =
  ViewEventDelegate()
