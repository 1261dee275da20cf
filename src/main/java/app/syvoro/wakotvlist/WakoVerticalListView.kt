package app.syvoro.wakotvlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Wraps each added row and scrolls the focused row to scrollOffset px below the top edge. It
 * reports the row through onRowFocused.
 */
class WakoVerticalListView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  val onRowFocused by EventDispatcher()

  private val childRows = mutableListOf<View>()
  private val wrappers = mutableListOf<ExactSizeFrameLayout>()
  private var currentFocusedRow = -1
  private var savedFocusedRow = -1
  private var scrollOffset = 0
  private var focusIsOutside = false
  /**
   * Holds each row's Yoga bottom edge, keyed by row view, so the next row can work out its gap.
   */
  private val yogaBottoms = mutableMapOf<View, Int>()
  private var scrollAnimator: ValueAnimator? = null

  private val linearLayout: LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    )
    clipChildren = false
    clipToPadding = false
  }

  private val scrollView: ClampedScrollView = ClampedScrollView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    isFocusable = false
    isFocusableInTouchMode = false
    isVerticalScrollBarEnabled = false
    setBackgroundColor(Color.TRANSPARENT)
    clipChildren = false
    clipToPadding = false
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    addView(linearLayout)
  }

  init {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    clipChildren = false
    clipToPadding = false
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    // Uses super because this class's addView sends every other child into a row wrapper.
    super.addView(scrollView, -1, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ))
  }

  private fun dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp.toFloat(),
      context.resources.displayMetrics
    ).toInt()
  }

  // -- ClampedScrollView --
  // Prevents scrolling beyond content bounds

  private class ClampedScrollView(context: Context) : ScrollView(context) {
    /**
     * Returning 0 stops ScrollView from scrolling to a newly focused child itself. Scrolling
     * happens only through explicit scrollTo calls.
     */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int = 0

    // Disables key-driven scrolling
    override fun executeKeyEvent(event: KeyEvent): Boolean = false

    private fun computeMaxScrollY(): Int {
      val child = getChildAt(0) ?: return 0
      return maxOf(child.height - height, 0)
    }

    override fun scrollTo(x: Int, y: Int) {
      // Content 1000 px tall in a 600 px view keeps y within 0..400.
      super.scrollTo(x, y.coerceIn(0, computeMaxScrollY()))
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
      super.onOverScrolled(scrollX, scrollY.coerceIn(0, computeMaxScrollY()), clampedX, clampedY)
    }
  }

  // -- addView intercept --
  // Yoga adds children to the parent view, but we redirect them into our internal container.
  // Each row gets an ExactSizeFrameLayout wrapper.

  override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
    if (child == null) return
    if (child === scrollView) {
      // Our own internal container, add normally
      super.addView(child, index, params)
      return
    }

    // React gives the row's place among the rows; -1 appends. The listeners below look up the
    // row's index when they run, as rows before it may come and go.
    val at = if (index in 0..childRows.size) index else childRows.size
    childRows.add(at, child)
    if (at <= currentFocusedRow) currentFocusedRow++
    if (at <= savedFocusedRow) savedFocusedRow++

    // --- ExactSizeFrameLayout wrapper ---
    val wrapper = ExactSizeFrameLayout(context).apply {
      clipChildren = false
      clipToPadding = false
    }
    wrapper.addView(child, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ))
    wrappers.add(at, wrapper)

    // Yoga layout listener: compensate for child's layout position and propagate exact size on wrapper
    child.addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
      val w = right - left
      val h = bottom - top
      // Cancels the offset Yoga gave the child, so it draws at the wrapper's origin.
      v.translationX = -left.toFloat()
      v.translationY = -top.toFloat()
      if (w > 0 && h > 0) {
        yogaBottoms[v] = bottom
        val rowIndex = childRows.indexOf(v)
        // A previous row not yet laid out falls back to this row's top, which gives a gap of 0.
        val prevBottom = if (rowIndex > 0) yogaBottoms[childRows[rowIndex - 1]] ?: top else top
        val gap = maxOf(top - prevBottom, 0)
        // A previous bottom of 200, top 220 and height 100 give a gap of 20. The wrapper is then
        // 120 and the child is shifted 20 down inside it.
        val wrapperHeight = h + gap
        if (wrapper.exactWidth != w || wrapper.exactHeight != wrapperHeight) {
          wrapper.exactWidth = w
          wrapper.exactHeight = wrapperHeight
          wrapper.requestLayout()
        }
        if (gap > 0) {
          v.translationY = (-top + gap).toFloat()
        }
      }
    }

    // PreDraw fallback (propagates the size even without a layout change)
    val preDrawListener = PreDrawSizeSync(child, wrapper)
    child.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    child.addOnAttachStateChangeListener(PreDrawDetachListener(preDrawListener))

    val rowFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
      if (newFocus == null) return@OnGlobalFocusChangeListener

      // Focus moved within the list
      if (wrappers.any { newFocus.isDescendantOf(it) }) {
        // Restore last focus when coming back from outside
        if (focusIsOutside) {
          focusIsOutside = false
          if (savedFocusedRow >= 0 && savedFocusedRow < wrappers.size) {
            val restoredWrapper = wrappers[savedFocusedRow]
            // Coming back from outside jumps straight to the saved row without animation. Focus is
            // moved in a post so the jump is in place first.
            val idealScrollY = clampScrollY((restoredWrapper.top - scrollOffset).coerceAtLeast(0))
            scrollView.scrollTo(0, idealScrollY)
            currentFocusedRow = savedFocusedRow
            restoredWrapper.post {
              findFirstFocusable(restoredWrapper)?.requestFocus()
            }
            return@OnGlobalFocusChangeListener
          }
        }
        // If focus is in the current wrapper, process it
        if (newFocus.isDescendantOf(wrapper)) {
          onRowFocusChanged(wrappers.indexOf(wrapper), wrapper)
        }
        return@OnGlobalFocusChangeListener
      }

      // Focus left the list
      if (!focusIsOutside && currentFocusedRow >= 0) {
        savedFocusedRow = currentFocusedRow
        focusIsOutside = true
      }
    }
    // Register focus listener only while attached
    wrapper.addOnAttachStateChangeListener(FocusListenerAttacher(rowFocusListener))

    val params = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    )
    linearLayout.addView(wrapper, at, params)
  }

  /// Moves focus to the next row in the given direction. Skips rows without focusable children.
  fun navigateToAdjacentRow(source: View, delta: Int): Boolean {
    // Returns false when the source is in no row or no focusable row lies in that direction.
    val index = wrappers.indexOfFirst { source.isDescendantOf(it) }
    if (index < 0) return false

    var target = index + delta
    while (target in wrappers.indices && findFirstFocusable(wrappers[target]) == null) {
      target += delta
    }
    if (target !in wrappers.indices || target == index) return false

    val targetWrapper = wrappers[target]
    // Scrolling starts here. The focus callback that follows sees the same row and returns early.
    onRowFocusChanged(target, targetWrapper)
    targetWrapper.post {
      findFirstFocusable(targetWrapper)?.requestFocus()
    }
    return true
  }

  override fun removeView(child: View?) {
    if (child === scrollView) {
      super.removeView(child)
      return
    }
    val index = childRows.indexOf(child)
    if (index >= 0) {
      childRows.removeAt(index)
      val wrapper = wrappers.removeAt(index)
      linearLayout.removeView(wrapper)
      // Freed from its wrapper, the row can be added again (React moves a row by removing and
      // adding it); the focused and saved rows keep naming the same rows.
      wrapper.removeView(child)
      yogaBottoms.remove(child)
      if (index < currentFocusedRow) currentFocusedRow-- else if (index == currentFocusedRow) currentFocusedRow = -1
      if (index < savedFocusedRow) savedFocusedRow--
    }
  }

  override fun removeViewAt(index: Int) {
    // React removes a row by its index among the rows, as it added it: removeViewAt(0) removes
    // row 0, not scrollView.
    if (index in childRows.indices) {
      val child = childRows.removeAt(index)
      val wrapper = wrappers.removeAt(index)
      linearLayout.removeView(wrapper)
      // As in removeView.
      wrapper.removeView(child)
      yogaBottoms.remove(child)
      if (index < currentFocusedRow) currentFocusedRow-- else if (index == currentFocusedRow) currentFocusedRow = -1
      if (index < savedFocusedRow) savedFocusedRow--
    } else {
      super.removeViewAt(index)
    }
  }

  // -- Props --

  fun setScrollOffset(value: Int) {
    scrollOffset = dpToPx(value)
    // Bottom padding equal to the offset lets the last rows scroll up to the offset line.
    linearLayout.setPadding(0, 0, 0, scrollOffset)
  }

  // -- Focus --

  private fun onRowFocusChanged(rowIndex: Int, rowWrapper: View) {
    if (rowIndex == currentFocusedRow) return
    currentFocusedRow = rowIndex

    // A row top of 900 with an offset of 100 asks for 800, which is then clamped to the scrollable
    // range.
    val idealScrollY = (rowWrapper.top - scrollOffset).coerceAtLeast(0)
    val targetScrollY = clampScrollY(idealScrollY)

    onRowFocused(mapOf("index" to rowIndex))
    animateScrollTo(targetScrollY)
  }

  // Smooth scroll animation
  private fun animateScrollTo(targetY: Int) {
    scrollAnimator?.cancel()
    val currentY = scrollView.scrollY
    if (currentY == targetY) return

    scrollAnimator = ValueAnimator.ofInt(currentY, targetY).apply {
      duration = 250
      interpolator = DecelerateInterpolator()
      addUpdateListener { animation ->
        scrollView.scrollTo(0, animation.animatedValue as Int)
      }
      start()
    }
  }

  fun restoreLastFocus() {
    val target = currentFocusedRow.coerceAtLeast(0)
    if (target < wrappers.size) {
      val wrapper = wrappers[target]
      val idealScrollY = clampScrollY((wrapper.top - scrollOffset).coerceAtLeast(0))
      scrollView.scrollTo(0, idealScrollY)
      wrapper.post {
        findFirstFocusable(wrapper)?.requestFocus()
      }
    }
  }

  private fun clampScrollY(requestedY: Int): Int {
    val contentHeight = linearLayout.height
    val viewHeight = scrollView.height
    // Content no taller than the viewport never scrolls.
    if (contentHeight <= viewHeight) return 0
    return requestedY.coerceIn(0, contentHeight - viewHeight)
  }

  private fun findFirstFocusable(view: View): View? {
    if (view.isFocusable) return view
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val found = findFirstFocusable(view.getChildAt(i))
        if (found != null) return found
      }
    }
    return null
  }

  private fun View.isDescendantOf(ancestor: View): Boolean {
    var current: ViewParent? = this.parent
    while (current != null) {
      if (current === ancestor) return true
      current = current.parent
    }
    return false
  }

  // -- ExactSizeFrameLayout --
  // Measures its children at an exact size once one is known.

  class ExactSizeFrameLayout(context: Context) : FrameLayout(context) {
    var exactWidth = 0
    var exactHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      // Until a size is known, the wrapper reports a height of 0 so the row takes no space. A
      // width spec of 0 falls back to the screen width.
      if (exactWidth <= 0 || exactHeight <= 0) {
        val w = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 }
          ?: resources.displayMetrics.widthPixels
        setMeasuredDimension(w, 0)
        return
      }
      val childWidthSpec = MeasureSpec.makeMeasureSpec(exactWidth, MeasureSpec.EXACTLY)
      val childHeightSpec = MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY)
      for (i in 0 until childCount) {
        getChildAt(i).measure(childWidthSpec, childHeightSpec)
      }
      setMeasuredDimension(exactWidth, exactHeight)
    }
  }
}
