/*
 * Registers a global focus listener on the view's ViewTreeObserver when the view attaches to a
 * window and removes it again on detach.
 */
package app.syvoro.wakotvlist

import android.view.View
import android.view.ViewTreeObserver

class FocusListenerAttacher(
  private val listener: ViewTreeObserver.OnGlobalFocusChangeListener
) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(v: View) {
    v.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
  }
  override fun onViewDetachedFromWindow(v: View) {
    v.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
  }
}
