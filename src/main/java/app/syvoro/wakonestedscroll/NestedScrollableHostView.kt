/*
 * Lets scrollable content inside a ViewPager2 keep gestures along the pager's axis. On each
 * intercepted touch event, the host finds the nearest ViewPager2 ancestor and checks whether any
 * descendant can scroll along that pager's orientation. It then toggles
 * requestDisallowInterceptTouchEvent on its parent to match. The down position stored in initialX
 * and initialY is read by later move events, so move deltas are only meaningful after an
 * ACTION_DOWN.
 */
package app.syvoro.wakonestedscroll

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.sign

class NestedScrollableHostView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private var initialX = 0f
    private var initialY = 0f
    private val touchSlop: Int

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    // MARK: - Scroll Detection

    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // Dragging toward positive x or y (delta > 0) checks scroll direction -1: for example, dx
        // = +30 asks whether content can still scroll back toward its start.
        val direction = -delta.sign.toInt()
        return findScrollable(this, orientation, direction, skipSelf = true)
    }

    /**
     * Depth-first search in which skipSelf keeps the host itself from counting, so only
     * descendants decide.
     */
    private fun findScrollable(view: View, orientation: Int, direction: Int, skipSelf: Boolean): Boolean {
        if (!skipSelf) {
            when (orientation) {
                ViewPager2.ORIENTATION_HORIZONTAL -> if (view.canScrollHorizontally(direction)) return true
                ViewPager2.ORIENTATION_VERTICAL -> if (view.canScrollVertically(direction)) return true
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (findScrollable(child, orientation, direction, false)) return true
            }
        }
        return false
    }

    // MARK: - Parent ViewPager

    private fun getParentViewPager(): ViewPager2? {
        var current: View? = parent as? View
        while (current != null) {
            if (current is ViewPager2) return current
            current = current.parent as? View
        }
        return null
    }

    // MARK: - Touch Handling

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        val viewPager = getParentViewPager() ?: return
        val orientation = viewPager.orientation
        // If no descendant can scroll either way, the pager keeps its normal handling.
        val shouldRequestDisallow = canChildScroll(orientation, -1f) || canChildScroll(orientation, 1f)
        if (!shouldRequestDisallow) return

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = e.x
                initialY = e.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - initialX
                val dy = e.y - initialY
                val isHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

                // The pager-axis component is halved, so it must be twice the cross axis to win:
                // in a horizontal pager, dx = 20 and dy = 12 give 10 against 12, a cross-axis drag
                // that hands the gesture back to the parent.
                val scaledDx = abs(dx) * if (isHorizontal) 0.5f else 1f
                val scaledDy = abs(dy) * if (isHorizontal) 1f else 0.5f

                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    if (isHorizontal == (scaledDy > scaledDx)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    } else {
                        val delta = if (isHorizontal) dx else dy
                        parent?.requestDisallowInterceptTouchEvent(canChildScroll(orientation, delta))
                    }
                }
            }
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        return super.onInterceptTouchEvent(e)
    }
}
