// Stand-in for React Native's JavaScript side (see Start.kt): plays steps against the app that
// Robolectric booted. A step is one of
//   {"call": "Module.function", "args": [...], "timeout": ms}   prints the value or the rejection
//   {"mount": "Module", "props": {...}, "parent": tag, "width": px, "height": px}
//                                           (a child of a view is laid out at that size, as by Yoga)
//   {"update": tag, "props": {...}}
//   {"key": "DPAD_RIGHT", "repeat": n}      a key press (held for n repeats) sent to the window;
//                                           "paced": true lets frames follow the clock meanwhile
//   {"wait": ms}                            runs the main looper (and real time) for ms
//   {"tree": tag}                           prints the view's tree: class, id, size, focus
//   {"broadcast": "ACTION"}                 an intent with that action sent to the app's receivers
//   {"insert": "content://…", "values": {...}}   a row put into a provider; prints its URI
//   {"query": "content://…", "columns": [...]}   prints a provider's rows
//   {"windowFocus": false}                  the window loses (or, with true, regains) its focus
package host

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.syvoro.MainActivity
import app.syvoro.MainApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.PrintStream
import java.time.Duration
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import tvsystem.TvSystemProvider

class StepPlayer(private val out: PrintStream) {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  val controller = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity get() = controller.get()
  val appContext: AppContext get() = app.reactHost.appContext

  init {
    // The TV system as a TV has it: the leanback feature and the TV content provider.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    Robolectric.setupContentProvider(TvSystemProvider::class.java, TvContract.AUTHORITY)
    controller.setup()
    appContext.eventListener = AppContext.EventListener { sender, name, payload ->
      print(mapOf("event" to name, "from" to sender, "payload" to payload))
    }
    print(mapOf("booted" to app.javaClass.name, "activity" to activity.javaClass.name, "modules" to appContext.moduleNames))
  }

  fun play(steps: String) {
    val list = JSONArray(steps)
    for (i in 0 until list.length()) step(list.getJSONObject(i))
    controller.pause().stop().destroy()
  }

  fun step(step: JSONObject) {
    when {
      step.has("call") -> {
        val (module, function) = step.getString("call").split(".", limit = 2)
        val answer = call(module, function, js(step.optJSONArray("args") ?: JSONArray()) as List<Any?>, step.optLong("timeout", 10_000))
        print(mapOf("call" to step.getString("call")) + answer)
      }
      step.has("mount") -> {
        val view = appContext.createView(step.getString("mount"), activity, js(step.optJSONObject("props") ?: JSONObject()) as Map<String, Any?>)
        val parent = if (step.has("parent")) appContext.findView<ViewGroup>(step.getInt("parent"))!! else activity.findViewById<ViewGroup>(android.R.id.content)!!
        val params = FrameLayout.LayoutParams(step.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT), step.optInt("height", ViewGroup.LayoutParams.WRAP_CONTENT))
        parent.addView(view, params)
        // React Native's layout (Yoga) sizes and places a child of a native view itself, whatever
        // that view measures: the child is given its size from the step.
        if (step.has("parent") && step.has("height")) {
          val width = step.optInt("width", parent.width)
          view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(step.getInt("height"), View.MeasureSpec.EXACTLY))
          view.layout(0, 0, width, step.getInt("height"))
        }
        idle(0)
        print(mapOf("mounted" to step.getString("mount"), "tag" to view.id))
      }
      step.has("update") -> {
        appContext.setProps(step.getInt("update"), js(step.getJSONObject("props")) as Map<String, Any?>)
        idle(0)
      }
      step.has("key") -> {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + step.getString("key"))
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key ${step.getString("key")}" }
        // "paced": frames come one per frame delay as the looper's clock moves, as on a device.
        // Otherwise Robolectric runs each frame at once and moves its clock ahead, so a frame
        // loop that posts itself races the clock to its next timer within one idle.
        val paced = step.optBoolean("paced")
        if (paced) ShadowChoreographer.setPaused(true)
        val down = SystemClock.uptimeMillis()
        for (repeat in 0..step.optInt("repeat", 0)) {
          if (!activity.window.decorView.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat))) navigate(code)
          idle(if (repeat > 0) 50 else 0)
        }
        activity.window.decorView.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        idle(0)
        if (paced) {
          ShadowChoreographer.setPaused(false)
          idle(ShadowChoreographer.getFrameDelay().toMillis()) // runs a frame still waiting for its time
        }
      }
      step.has("wait") -> idle(step.getLong("wait"))
      step.has("windowFocus") -> controller.windowFocusChanged(step.getBoolean("windowFocus")).also { idle(0) }
      step.has("tree") -> print(tree(appContext.findView<View>(step.getInt("tree"))!!))
      step.has("broadcast") -> {
        app.sendBroadcast(Intent(step.getString("broadcast")).setPackage(app.packageName))
        idle(0)
        print(mapOf("broadcast" to step.getString("broadcast")))
      }
      step.has("insert") -> {
        val values = ContentValues()
        val given = step.getJSONObject("values")
        for (key in given.keys()) {
          when (val value = given.get(key)) {
            is Number -> values.put(key, value.toLong())
            else -> values.put(key, value.toString())
          }
        }
        print(mapOf("inserted" to app.contentResolver.insert(Uri.parse(step.getString("insert")), values)))
      }
      step.has("query") -> {
        val columns = step.optJSONArray("columns")?.let { list -> Array(list.length()) { list.getString(it) } }
        val rows = app.contentResolver.query(Uri.parse(step.getString("query")), columns, null, null, null)!!.use { cursor ->
          List(cursor.count) { cursor.moveToNext(); cursor.columnNames.associateWith { value(cursor, cursor.getColumnIndexOrThrow(it)) } }
        }
        print(mapOf("query" to step.getString("query"), "rows" to rows))
      }
      else -> throw IllegalArgumentException("unknown step $step")
    }
  }

  /** Calls a module function and waits for its answer while the main looper runs. */
  fun call(module: String, function: String, args: List<Any?>, timeoutMs: Long = 10_000): Map<String, Any?> {
    var answer: Map<String, Any?>? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) = synchronized(this@StepPlayer) { if (answer == null) answer = mapOf("result" to value) }
      override fun reject(code: String, message: String?, cause: Throwable?) =
        synchronized(this@StepPlayer) { if (answer == null) answer = mapOf("error" to code, "message" to message) }
    }
    appContext.callFunction(module, function, args, promise)
    val end = System.currentTimeMillis() + timeoutMs
    while (synchronized(this) { answer } == null && System.currentTimeMillis() < end) idle(10)
    return synchronized(this) { answer } ?: mapOf("error" to "TIMEOUT", "message" to "no answer in $timeoutMs ms")
  }

  /**
   * What the window (ViewRootImpl) does with an arrow key that no view consumed, and Robolectric
   * leaves out: moves focus to the next view in that direction.
   */
  private fun navigate(code: Int) {
    val direction = when (code) {
      KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
      KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
      else -> return
    }
    val root = activity.window.decorView as ViewGroup
    val focused = root.findFocus() ?: return run { root.restoreDefaultFocus() }
    val next = focused.focusSearch(direction)
    if (next != null && next !== focused) {
      val rect = Rect()
      focused.getFocusedRect(rect)
      root.offsetDescendantRectToMyCoords(focused, rect)
      root.offsetRectIntoDescendantCoords(next, rect)
      if (next.requestFocus(direction, rect)) return
    }
    root.dispatchUnhandledMove(focused, direction)
  }

  /** Runs the main looper for [ms] of its clock, letting as much real time pass for other threads. */
  fun idle(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    createSurfaces(activity.window.decorView)
    var left = ms
    while (left > 0) {
      val slice = minOf(left, 10)
      Thread.sleep(slice)
      looper.idleFor(Duration.ofMillis(slice))
      createSurfaces(activity.window.decorView)
      left -= slice
    }
  }

  private fun value(cursor: Cursor, index: Int): Any? = when (cursor.getType(index)) {
    Cursor.FIELD_TYPE_NULL -> null
    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
    else -> cursor.getString(index)
  }

  // A device gives each SurfaceView its surface once it is attached and laid out; Robolectric does
  // not, so the host tells the surface's callbacks, once per SurfaceView.
  private val surfaces = WeakHashMap<SurfaceView, Unit>()

  private fun createSurfaces(view: View) {
    if (view is SurfaceView && view.isAttachedToWindow && view.width > 0 && view !in surfaces) {
      surfaces[view] = Unit
      val holder = shadowOf(view).fakeSurfaceHolder
      holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
      holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.width, view.height)
      shadowOf(Looper.getMainLooper()).idle()
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) createSurfaces(view.getChildAt(i))
  }

  private fun tree(view: View): Map<String, Any?> = linkedMapOf<String, Any?>(
    "class" to view.javaClass.simpleName, "id" to view.id, "width" to view.width, "height" to view.height,
    "visible" to (view.visibility == View.VISIBLE), "focused" to view.isFocused,
  ).apply { if (view is ViewGroup && view.childCount > 0) put("children", (0 until view.childCount).map { tree(view.getChildAt(it)) }) }

  @Synchronized
  private fun print(value: Any?) = out.println(json(value))

  companion object {
    /** A JSON value as JavaScript hands it over: numbers as Double, objects as maps. */
    fun js(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
      is Number -> value.toDouble()
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value).replace("\\/", "/")
      is Number -> JSONObject.numberToString(value)
      is Boolean -> value.toString()
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is IntArray -> json(value.toList())
      is LongArray -> json(value.toList())
      is DoubleArray -> json(value.toList())
      is FloatArray -> json(value.toList())
      is Array<*> -> json(value.toList())
      else -> JSONObject.quote(value.toString())
    }
  }
}
