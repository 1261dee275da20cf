/*
 * Removes a PreDrawSizeSync from the view's ViewTreeObserver on detach; exceptions from the
 * removal are swallowed, and attaching does nothing.
 */
package app.syvoro.wakotvlist

import android.view.View

class PreDrawDetachListener(
  private val listener: PreDrawSizeSync
) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(v: View) {}
  override fun onViewDetachedFromWindow(v: View) {
    try {
      v.viewTreeObserver.removeOnPreDrawListener(listener)
    } catch (_: Exception) {}
  }
}
