/*
 * Copies a view's laid-out size into its wrapper's exact size before drawing, shifts the view back
 * by its left and top, and requests a wrapper layout only when the size changed.
 */
package app.syvoro.wakotvlist

import android.view.View
import android.view.ViewTreeObserver

class PreDrawSizeSync(
  private val view: View,
  private val wrapper: WakoVerticalListView.ExactSizeFrameLayout
) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    val w = view.width
    val h = view.height
    if (w > 0 && h > 0) {
      view.translationX = -view.left.toFloat()
      view.translationY = -view.top.toFloat()
      if (wrapper.exactWidth != w || wrapper.exactHeight != h) {
        wrapper.exactWidth = w
        wrapper.exactHeight = h
        wrapper.requestLayout()
      }
      // The listener is removed only once a nonzero size was seen, so zero-sized frames leave it
      // registered for a later pass.
      view.viewTreeObserver.removeOnPreDrawListener(this)
    }
    return true
  }
}
