/*
 * Keeps D-pad focus from getting lost by tracking the last real focused view of the foreground
 * activity in a weak snapshot and moving focus back to it. When the window loses focus the focused
 * view is saved, and 500 ms after focus returns the snapshot is restored if nothing or only the
 * content root holds focus. A global listener updates the snapshot as focus moves between real
 * controls. When focus falls from a view onto the content root, it posts a drift recovery that
 * falls back to a downward focus search. Listeners are swapped when another activity enters the
 * foreground and removed on destroy.
 */
package app.ui.cards

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class WakoTvFocusModule : Module() {
  /**
   * Held weakly so the module does not keep a finished activity or a detached view alive; these
   * fields are cleared together when the listeners are removed.
   */
  private var activityRef: WeakReference<Activity>? = null
  private var windowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
  private var globalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
  private var focusSnapshot: WeakReference<View>? = null

  // Focus sitting on the content root means it has drifted away from a real control.
  private fun isContentView(v: View?) = v?.id == android.R.id.content

  private fun onWindowFocusChanged(decorView: View, hasFocus: Boolean) {
    if (!hasFocus) {
      decorView.findFocus()?.let { focused ->
        if (!isContentView(focused)) {
          focusSnapshot = WeakReference(focused)
          Log.i("WakoTvFocus", "snapshot ${focused.javaClass.simpleName}#${focused.id}")
        }
      }
      return
    }
    // The delay lets the window settle its own focus first, and restoreSnapshotFocus leaves any
    // real control that already holds focus untouched.
    decorView.postDelayed({ restoreSnapshotFocus(decorView, this)
    }, 500)
  }

  private fun onGlobalFocusChanged(decorView: View, oldFocus: View?, newFocus: View?) {
    // Null is ignored and a real control updates the snapshot. Recovery runs only when focus moves
    // onto the content root from an existing view, and it is posted so the focus change completes
    // first.
    when {
      newFocus == null -> return
      !isContentView(newFocus) -> {
        if (oldFocus !== newFocus) { focusSnapshot = WeakReference(newFocus) }
        return
      }
      oldFocus != null -> decorView.post { recoverFocusDrift(decorView, this) }
    }
  }

  private fun addFocusListeners(activity: Activity) {
    val decorView = activity.window.decorView

    windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        onWindowFocusChanged(decorView, hasFocus)
      }
    decorView.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)

    globalFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        onGlobalFocusChanged(decorView, oldFocus, newFocus)
      }
    decorView.viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)

    Log.i("WakoTvFocus", "listener installed (window + global)")
  }

  private fun removeFocusListeners() {
    val activity = activityRef?.get() ?: return
    val window = windowFocusListener
    val global = globalFocusListener
    // The listeners are copied to locals before the fields are nulled, so the queued UI-thread
    // removal still has them; the fields clear at once.
    activity.runOnUiThread { removeListeners(activity, window, global) }
    windowFocusListener = null
    globalFocusListener = null
    activityRef = null
  }

  override fun definition() = ModuleDefinition {
    Name("WakoTvFocus")

    OnActivityEntersForeground {
      val activity = appContext.currentActivity ?: return@OnActivityEntersForeground
      // When the same activity returns, its listeners stay installed. activityRef is set only
      // after the new listeners are added, so the removal before that still targets the previous
      // activity.
      if (activityRef?.get() === activity) return@OnActivityEntersForeground
      removeFocusListeners()
      addFocusListeners(activity)
      activityRef = WeakReference(activity)
    }

    OnDestroy {
      removeFocusListeners()
    }
  }

  companion object {
    private fun restoreSnapshotFocus(decorView: View, module: WakoTvFocusModule) {
      val current = decorView.findFocus()
      // This stops here when a real control has focus and continues only when nothing or the
      // content root is focused.
      if (current != null && !module.isContentView(current)) return
      val target = module.focusSnapshot?.get()
      if (target == null || !target.isAttachedToWindow) {
        Log.i("WakoTvFocus", "no valid snapshot to restore")
        return
      }
      if (current != null) {
        current.clearFocus()
      }
      val restored = target.requestFocus()
      Log.i(
        "WakoTvFocus",
        "restored ${target.javaClass.simpleName}#${target.id} ok=$restored"
      )
    }

    private fun removeListeners(
      activity: Activity,
      windowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener?,
      globalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener?
    ) {
      val decorView = activity.window.decorView
      windowFocusListener?.let {
        decorView.viewTreeObserver.removeOnWindowFocusChangeListener(it)
      }
      globalFocusListener?.let {
        decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(it)
      }
    }

    private fun recoverFocusDrift(decorView: View, module: WakoTvFocusModule) {
      val current = decorView.findFocus() ?: return
      if (!module.isContentView(current)) return
      val target = module.focusSnapshot?.get()?.takeIf { it.isAttachedToWindow }
      if (target != null) {
        current.clearFocus()
        val restored = target.requestFocus()
        Log.i(
          "WakoTvFocus",
          "drift recovered via snapshot → ${target.javaClass.simpleName}#${target.id} ok=$restored"
        )
        return
      }
      current.clearFocus()
      // With no attached snapshot, a downward focus search from the decor view picks a focusable
      // candidate.
      val moved = decorView.requestFocus(View.FOCUS_DOWN)
      val landed = decorView.findFocus()
      Log.i(
        "WakoTvFocus",
        "drift recovered via focus-search ok=$moved landed=${landed?.javaClass?.simpleName}#${landed?.id}"
      )
    }
  }
}
