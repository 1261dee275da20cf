/*
 * An Expo native view that shows a row or grid of cards for D-pad navigation. In native mode it
 * builds cards from data maps through MediaCardAdapter. In hybrid mode it puts React child views
 * into the cells of a FocusableItemAdapter. Prop setters store values, converting dp to px, and
 * call tryBuild, which builds only once enough props are present and then sets isInitialized;
 * changing variant, numColumns or a section prop clears that flag so the view is built again.
 * Adapter callbacks and key handling feed the EventDispatchers, a delayed tracker reports the
 * visible index range, and focus overrides send incoming focus back to the last focused item.
 */
package app.syvoro.wakotvlist

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import app.ui.cards.MediaCardAdapter

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class WakoTvListView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /**
   * Events sent to JS, each called with a map payload; for example onFocusChange, onPress and
   * onLongPress carry {"index": n}, and the others here are mostly sent with an empty map.
   */
  val onFocusChange by EventDispatcher()
  val onRowBlur by EventDispatcher()
  val onPress by EventDispatcher()
  val onLongPress by EventDispatcher()
  val onLeftEdge by EventDispatcher()
  val onEndReached by EventDispatcher()
  val onVerticalNav by EventDispatcher()
  val onTitleAction by EventDispatcher()
  val onVisibleRangeChange by EventDispatcher()

  /**
   * Only the value "hybrid" is compared anywhere, so any other string takes the native path in
   * tryBuild.
   */
  private var mode: String = "native" // "native" | "hybrid"
  private var canScrollUp: Boolean = false
  /**
   * Pixel values after dpToPx. The two border values become 0 for any prop of 0 or less, and only
   * buildHybridGrid reads them, when it creates the adapter.
   */
  private var contentInsetLeft: Int = 0
  private var focusBorderWidthPx: Int = 0
  private var focusBorderRadiusPx: Int = 0

  // ── Native RecyclerView mode ──────────────────────────────────────────────
  private var gridView: RecyclerView? = null
  private var adapter: MediaCardAdapter? = null
  /**
   * One map per card, handed as a whole to MediaCardAdapter's constructor or to submitData.
   */
  private var dataItems: List<Map<String, Any?>> = emptyList()
  private var variant: String = "poster"
  private var showPlayIcon: Boolean = false
  private var itemWidth: Int = 0
  private var itemHeight: Int = 0
  /**
   * In native mode only a value above 1 selects VerticalGridView. In hybrid mode any value of 1 or
   * more does.
   */
  private var numColumns: Int = 0 // > 1 = vertical grid in native mode
  private var gap: Int = 0
  private var focusColor = Color.parseColor("#EAB308")

  // ── Hybrid mode ───────────────────────────────────────────────────────────
  private var hybridAdapter: FocusableItemAdapter? = null
  /**
   * React children held in hybrid mode instead of being added to this ViewGroup. The list object
   * itself is passed to FocusableItemAdapter, and the item count follows its size.
   */
  private var pendingReactChildren = mutableListOf<View>()

  // ── Focus management ──────────────────────────────────────────────────────
  private var initialFocusIndex: Int = 0
  private var hasTVPreferredFocus: Boolean = false
  /**
   * Updated by every item focus callback. focusSearch, requestFocus and onAttachedToWindow read it
   * to send focus back to the same item after it leaves the row.
   */
  private var lastFocusedPosition: Int = 0
  /**
   * One-shot latch for native onEndReached. For example, after firing at 40 items it stays set
   * until setNativeData brings more than 40 items.
   */
  private var endReachedFired = false
  private var lastEndReachedSize = 0 // dataItems.size when endReached last fired

  // ── Section props ──────────────────────────────────────────────────────────
  private var sectionTitle: String? = null
  private var sectionSubtitle: String? = null
  private var titleAction: String? = null
  private var sectionLoading: Boolean = false
  private var titleInsetLeft: Int = 0

  /**
   * Gate for tryBuild. Every builder sets it last, and setters that need a new layout clear it
   * before they call tryBuild again.
   */
  private var isInitialized = false

  // ── Visible range tracking ───────────────────────────────────────────────
  private val visibleRangeHandler = Handler(Looper.getMainLooper())
  /**
   * The single delayed emit that is waiting to run. scheduleEmit replaces it and
   * onDetachedFromWindow cancels it.
   */
  private var pendingVisibleRangeRunnable: Runnable? = null
  /**
   * -1 for both means the last report was "nothing visible". This lets the empty report be sent
   * only once.
   */
  private var lastVisibleFirst: Int = -1
  private var lastVisibleLast: Int = -1
  private var trackedGridRef: RecyclerView? = null
  /**
   * Kept so the same listener object can be removed from the tree observer when the grid is
   * rebuilt or the view is detached.
   */
  private var scrollChangedListenerRef: ViewTreeObserver.OnScrollChangedListener? = null

  init {
    // The height wraps content until a builder sets an explicit one. FOCUS_AFTER_DESCENDANTS
    // together with isFocusable lets this view take focus itself when no descendant can, which
    // addFocusables relies on for an empty row.
    layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    clipChildren = false
    clipToPadding = false
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
    isFocusable = true
  }

  // ── React view management ─────────────────────────────────────────────────

  override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
    // Hybrid children never become children of this ViewGroup. The grid is a RecyclerView and goes
    // through to super.addView. The list size taken before the add is the new child's adapter
    // position.
    if (mode == "hybrid" && child != null && child !is RecyclerView) {
      val position = pendingReactChildren.size
      pendingReactChildren.add(child)
      if (isInitialized) {
        // Once built, the adapter only needs the new count. Before the grid exists, each arriving
        // child instead retries tryBuild (below).
        hybridAdapter?.setItemCount(pendingReactChildren.size)
        // Move the child into its holder on the next frame, once the holder exists
        gridView?.post {
          // The holder exists only if that position has been laid out by the time the post runs.
          // If it has not, nothing is moved here.
          val holder = gridView?.findViewHolderForAdapterPosition(position) as? FocusableItemAdapter.ItemHolder
          if (holder != null) {
            // A View can have only one parent, and addView throws if the child still has one. So
            // it is detached from its current parent first, and it is added only if that removal
            // actually cleared its parent.
            val parent = child.parent as? ViewGroup
            if (parent != holder.contentContainer) {
              parent?.removeView(child)
              if (child.parent == null) {
                holder.contentContainer.removeAllViews()
                holder.contentContainer.addView(child, FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
              }
            }
          }
        }
      } else {
        // Before the build, hybrid mode needs at least one child. The first child that arrives
        // after the dimensions are set triggers buildHybridGrid.
        tryBuild()
      }
      return
    }
    super.addView(child, index, params)
  }

  override fun removeView(child: View?) {
    // Only the held list changes here. The view is not removed through super, because it was never
    // added to this ViewGroup.
    if (mode == "hybrid" && child != null && child !is RecyclerView) {
      pendingReactChildren.remove(child)
      return
    }
    super.removeView(child)
  }

  // ── Props ─────────────────────────────────────────────────────────────────

  fun setMode(value: String) {
    // Only matters before the first build, because tryBuild returns at once when isInitialized is
    // set.
    mode = value
    tryBuild()
  }

  fun setNativeData(value: List<Map<String, Any?>>) {
    val oldSize = dataItems.size
    dataItems = value
    // Re-arm endReached only once the list has grown past the size it fired at.
    if (value.size > lastEndReachedSize) endReachedFired = false
    if (isInitialized) {
      // Non-empty → empty with a title: swap the grid for the "No items"
      // placeholder. Placeholder → data: build the RecyclerView. Otherwise
      // just push data through the existing adapter.
      if (dataItems.isEmpty() && sectionTitle != null) {
        // Both builders expect to start from scratch. buildEmptyState removes all views and nulls
        // gridView, which is what later makes the gridView == null branch rebuild the grid once
        // data arrives.
        isInitialized = false
        buildEmptyState()
      } else if (dataItems.isNotEmpty() && gridView == null) {
        isInitialized = false
        buildGrid()
      } else {
        // Also covers an empty list without a title: the existing adapter just receives the empty
        // list.
        adapter?.submitData(value)
      }
    } else {
      tryBuild()
    }
  }

  fun setVariant(value: String) {
    // variant reaches MediaCardAdapter only through its constructor, so a change tears everything
    // down and tryBuild builds it again with the new value.
    if (variant != value) {
      variant = value
      if (isInitialized) {
        isInitialized = false
        removeAllViews()
        gridView = null
        adapter = null
        hybridAdapter = null
      }
    }
    tryBuild()
  }

  fun setShowPlayIcon(value: Boolean) {
    showPlayIcon = value
    // Also update adapter directly for immediate effect
    adapter?.setFocusOverlayEnabled(value)
    tryBuild()
  }

  fun setItemWidth(value: Int) {
    // The dp value is scaled by display density. For example, 160 dp at density 2.0 becomes 320
    // px, and toInt truncates any fraction.
    itemWidth = dpToPx(value)
    tryBuild()
  }

  fun setItemHeight(value: Int) {
    itemHeight = dpToPx(value)
    tryBuild()
  }

  fun setNumColumns(value: Int) {
    if (numColumns != value) {
      // Changing between one and more than one column changes the grid class in both modes, so the
      // whole view is rebuilt.
      numColumns = value
      if (isInitialized) {
        isInitialized = false
        removeAllViews()
        gridView = null
        adapter = null
        hybridAdapter = null
      }
    }
    tryBuild()
  }

  fun setGap(value: Int) {
    // Applied to a live grid at once. A vertical grid gets both spacings, while the builders use
    // the stored value for any later build.
    gap = dpToPx(value)
    // Update existing grid directly
    when (val gv = gridView) {
      is HorizontalGridView -> gv.setHorizontalSpacing(gap)
      is VerticalGridView -> {
        gv.setHorizontalSpacing(gap)
        gv.setVerticalSpacing(gap)
      }
    }
    tryBuild()
  }

  fun setFocusColor(value: String) {
    // An unparsable string makes parseColor throw. The exception is dropped and the previous color
    // stays. Only the native adapter is updated live; the hybrid adapter got its color at build
    // time.
    try { focusColor = Color.parseColor(value) } catch (_: Exception) {}
    adapter?.setFocusStrokeColor(focusColor)
  }

  fun setFocusedIndex(value: Int) {
    initialFocusIndex = value
    // Only a positive index replaces lastFocusedPosition, while initialFocusIndex takes any value.
    if (value > 0) lastFocusedPosition = value
    // Update existing grid's selected position directly
    val gv = gridView ?: return
    if (gv is HorizontalGridView) {
      gv.setSelectedPosition(value)
    }
    // Selection is applied now and again in a post after the scroll has run, so the requested
    // index is still selected after the next layout pass.
    gv.scrollToPosition(value)
    gv.post {
      if (gv is HorizontalGridView) {
        gv.setSelectedPosition(value)
      }
    }
  }

  fun setCanScrollUp(value: Boolean) {
    canScrollUp = value
  }

  fun scrollToIndex(index: Int, animated: Boolean) {
    // Does nothing when no grid has been built yet.
    if (animated) gridView?.smoothScrollToPosition(index) else gridView?.scrollToPosition(index)
  }

  fun setHasTVPreferredFocus(value: Boolean) {
    hasTVPreferredFocus = value
    // The 200 ms delay gives the grid time to lay out. findViewHolderForAdapterPosition returns
    // null for a position that is not laid out, and then nothing is focused.
    if (value && isInitialized) {
      gridView?.postDelayed({
        gridView?.findViewHolderForAdapterPosition(initialFocusIndex)?.itemView?.requestFocus()
      }, 200)
    }
  }

  fun setContentInsetLeft(value: Int) {
    // Padding moves the first item right, and the window alignment offset keeps the selected item
    // at that same x position while scrolling. Only a horizontal grid is updated live.
    contentInsetLeft = dpToPx(value)
    // Update existing grid directly
    gridView?.let { gv ->
      if (gv is HorizontalGridView) {
        gv.setPadding(contentInsetLeft, 0, 0, 0)
        gv.setWindowAlignmentOffset(contentInsetLeft)
      }
    }
    tryBuild()
  }

  fun setFocusBorderWidth(value: Int) {
    // Read only when the hybrid grid is built, so a later change takes effect on the next rebuild.
    focusBorderWidthPx = if (value > 0) dpToPx(value) else 0
  }

  fun setFocusBorderRadius(value: Int) {
    focusBorderRadiusPx = if (value > 0) dpToPx(value) else 0
  }

  // Section props (native mode)
  fun setSectionTitle(value: String?) { sectionTitle = value; rebuildIfNeeded() }
  fun setSectionSubtitle(value: String?) { sectionSubtitle = value; rebuildIfNeeded() }
  fun setTitleAction(value: String?) { titleAction = value; rebuildIfNeeded() }
  fun setSectionLoading(value: Boolean) { sectionLoading = value; rebuildIfNeeded() }
  fun setTitleInsetLeft(value: Int) { titleInsetLeft = dpToPx(value); rebuildIfNeeded() }

  // ── Build ─────────────────────────────────────────────────────────────────

  private fun tryBuild() {
    // Preconditions. Hybrid mode needs a height, a width or columns, and at least one child.
    // Native mode needs a width and a height, then shows the empty state (only when there is a
    // title) or the grid.
    if (isInitialized) return

    if (mode == "hybrid") {
      if ((numColumns >= 1 || itemWidth > 0) && itemHeight > 0 && pendingReactChildren.isNotEmpty()) {
        buildHybridGrid()
      }
      return
    }

    // Native mode: need dimensions + data
    if (itemWidth <= 0 || itemHeight <= 0) return
    if (dataItems.isEmpty()) {
      // Empty state for sections
      if (sectionTitle != null) buildEmptyState()
      return
    }
    buildGrid()
  }

  // Rebuild when section props change.
  private fun rebuildIfNeeded() {
    if (!isInitialized) {
      tryBuild()
      return
    }
    // No views are removed here, because each builder calls removeAllViews itself before adding
    // its own layout.
    isInitialized = false
    gridView = null
    adapter = null
    tryBuild()
  }

  private fun buildGrid() {
    // Checked again because setNativeData calls buildGrid directly without going through tryBuild.
    if (itemWidth <= 0 || itemHeight <= 0 || dataItems.isEmpty()) return

    removeAllViews()

    // Holds the optional title bar above the grid. A vertical grid fills its parent, and a row
    // wraps its content.
    val container = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        if (numColumns > 1) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
      )
      clipChildren = false
      clipToPadding = false
    }
    // 44 dp is the height budgeted for the title bar in the row height computed below.
    val titleBarH = if (sectionTitle != null) { container.addView(buildTitleBar()); dpToPx(44) } else 0

    // Vertical grid variant (numColumns > 1)
    if (numColumns > 1) {
      val vg = createVerticalGrid()
      vg.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      // A vertical grid makes this whole view fill its parent, so the grid scrolls inside it.
      setLayoutParams(FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
      ))
      vg.setBackgroundColor(Color.TRANSPARENT)
      vg.clipChildren = false
      vg.clipToPadding = false
      if (gap > 0) {
        vg.setHorizontalSpacing(gap)
        vg.setVerticalSpacing(gap)
      }

      // The callbacks after the style arguments are, in order: item focused, row blurred, pressed
      // and long-pressed, and each forwards to the matching event.
      val cardAdapter = MediaCardAdapter(context, dataItems, variant, itemWidth, itemHeight, focusColor,
        { index ->
          lastFocusedPosition = index
          onFocusChange(mapOf("index" to index))
          // Vertical grids fire endReached once focus reaches the last rows.
          if (numColumns > 1 && !endReachedFired && dataItems.size > numColumns) {
            // Worked cases with 4 columns: 20 items (at least 12) gives a threshold of 8, so it
            // fires at index 12 or more, which is the last two rows. 6 items gives a threshold of
            // 4, so it fires at index 2 or more. With 4 items or fewer it never fires.
            val threshold = if (dataItems.size >= numColumns * 3) numColumns * 2 else numColumns
            if (index >= dataItems.size - threshold) {
              endReachedFired = true
              lastEndReachedSize = dataItems.size
              onEndReached(emptyMap())
            }
          }
        },
        { onRowBlur(emptyMap()) },
        { index: Int -> onPress(mapOf("index" to index)) },
        { index: Int -> onLongPress(mapOf("index" to index)) },
        showPlayIcon,
      )
      vg.adapter = cardAdapter
      cardAdapter.setRecyclerView(vg)
      adapter = cardAdapter
      gridView = vg
      attachVisibleRangeTracking(vg)
      // With no animator, submitted data changes show at once without item animations.
      vg.itemAnimator = null // Disable item animations
      container.addView(vg)
      addView(container)
      isInitialized = true

      // hasTVPreferredFocus is checked at build time. The 300 ms delay lets the first layout pass
      // finish before the holder is looked up.
      if (hasTVPreferredFocus) {
        vg.postDelayed({
          vg.findViewHolderForAdapterPosition(initialFocusIndex)?.itemView?.requestFocus()
        }, 300)
      }
      return
    }

    // Horizontal grid variant (default)
    val hg = createHorizontalGrid()
    hg.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight)
    // Row height is the title bar, the item height and 40 dp of room. For example, with a title,
    // 300 px items and density 2.0, it is 88 + 300 + 80 = 468 px.
    setLayoutParams(FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      titleBarH + itemHeight + dpToPx(40),
    ))
    hg.setBackgroundColor(Color.TRANSPARENT)
    hg.clipChildren = false
    hg.clipToPadding = false
    if (gap > 0) hg.setHorizontalSpacing(gap)

    // The padding plus clipToPadding = false lets the first card sit at the inset and still draw
    // while it scrolls through the padded area.
    if (contentInsetLeft > 0) {
      hg.setPadding(contentInsetLeft, 0, 0, 0)
      hg.clipToPadding = false
    }

    val cardAdapter = MediaCardAdapter(context, dataItems, variant, itemWidth, itemHeight, focusColor,
      { index ->
        lastFocusedPosition = index
        onFocusChange(mapOf("index" to index))
        if (numColumns > 1 && !endReachedFired && dataItems.size > numColumns) {
          val threshold = if (dataItems.size >= numColumns * 3) numColumns * 2 else numColumns
          if (index >= dataItems.size - threshold) {
            endReachedFired = true
            lastEndReachedSize = dataItems.size
            onEndReached(emptyMap())
          }
        }
      },
      { onRowBlur(emptyMap()) },
      { index: Int -> onPress(mapOf("index" to index)) },
      { index: Int -> onLongPress(mapOf("index" to index)) },
      showPlayIcon,
    )
    hg.adapter = cardAdapter
    cardAdapter.setRecyclerView(hg)
    adapter = cardAdapter
    gridView = hg
    attachVisibleRangeTracking(hg)
    hg.itemAnimator = null
    // Selection is set before the grid is attached and again after its first layout, by the post
    // below.
    if (initialFocusIndex > 0) { hg.setSelectedPosition(initialFocusIndex) }
    container.addView(hg)
    addView(container)
    isInitialized = true

    // Re-apply the selected position after the first layout pass.
    hg.post { if (initialFocusIndex > 0) hg.setSelectedPosition(initialFocusIndex) }

    if (hasTVPreferredFocus) {
      hg.postDelayed({
        hg.findViewHolderForAdapterPosition(initialFocusIndex)?.itemView?.requestFocus()
      }, 300)
    }
  }

  private fun buildEmptyState() {
    // Nulling gridView and adapter is what later lets setNativeData see gridView == null and build
    // the grid when data arrives.
    removeAllViews()
    gridView = null
    adapter = null

    val container = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
    if (sectionTitle != null) { container.addView(buildTitleBar()) }

    // Falls back to 200 dp when no item height has been given yet.
    val placeholderHeight = if (itemHeight > 0) itemHeight else dpToPx(200)
    val emptyCard = FrameLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, placeholderHeight)
      // Focusable so D-pad navigation can land on an empty section. The focus listener below shows
      // a background only while it is focused.
      isFocusable = true
      isFocusableInTouchMode = true
    }
    val content = LinearLayout(emptyCard.context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    if (sectionLoading) {
      val spinner = ProgressBar(emptyCard.context).apply {
        layoutParams = LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)).apply { gravity = Gravity.CENTER }
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#EAB308"))
      }
      content.addView(spinner)
    } else {
      // Placeholder text for an empty section
      val label = TextView(emptyCard.context).apply {
        text = "No items"
        setTextColor(Color.parseColor("#71717A"))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      }
      content.addView(label)
    }

    emptyCard.addView(content)
    emptyCard.setOnFocusChangeListener { _, focused ->
      emptyCard.setBackgroundColor(if (focused) Color.parseColor("#27272A") else Color.TRANSPARENT)
    }
    container.addView(emptyCard)
    // For example, with itemHeight 0 and a title, the row is 200 + 44 + 40 = 284 dp, converted to
    // px.
    val rowHeight = placeholderHeight + (if (sectionTitle != null) dpToPx(44) else 0) + dpToPx(40)
    setLayoutParams(FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight))
    addView(container)
    isInitialized = true
  }

  /**
   * Reads the section fields at call time, so a changed title or action appears only when the view
   * is rebuilt.
   */
  private fun buildTitleBar(): View {
    val bar = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      setPadding(titleInsetLeft, 0, 0, dpToPx(12))
    }

    // Yellow accent bar
    val accent = View(context).apply {
      val lp = LinearLayout.LayoutParams(dpToPx(4), dpToPx(24))
      lp.rightMargin = dpToPx(8)
      layoutParams = lp
      val shape = GradientDrawable().apply {
        cornerRadius = dpToPx(2).toFloat()
        setColor(Color.parseColor("#EAB308"))
      }
      background = shape
    }
    bar.addView(accent)

    val title = TextView(context).apply {
      text = sectionTitle
      setTextColor(Color.parseColor("#FAFAFA"))
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
      setTypeface(null, android.graphics.Typeface.BOLD)
      layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
    bar.addView(title)

    // A small spinner shows next to the title only while loading with no data. Otherwise the
    // subtitle, if any, takes that place.
    if (sectionLoading && dataItems.isEmpty()) {
      val spinner = ProgressBar(context).apply {
        layoutParams = LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)).apply { leftMargin = dpToPx(8) }
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#EAB308"))
      }
      bar.addView(spinner)
    } else if (sectionSubtitle != null) {
      val subtitle = TextView(context).apply {
        text = sectionSubtitle
        setTextColor(Color.parseColor("#71717A"))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
          leftMargin = dpToPx(8)
        }
      }
      bar.addView(subtitle)
    }

    if (titleAction != null) {
      // Spacer pushes button to the right
      val spacer = View(context).apply {
        // Zero width with weight 1 takes all remaining width, which pushes the action to the end
        // of the bar.
        layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
      }
      bar.addView(spacer)

      val action = TextView(context).apply {
        // The action label is the given text followed by a fixed glyph.
        text = "$titleAction ▾"
        setTextColor(Color.parseColor("#EAB308"))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        setTypeface(null, android.graphics.Typeface.BOLD)
        isFocusable = true
        isFocusableInTouchMode = true
        setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
        val shape = GradientDrawable().apply {
          cornerRadius = dpToPx(8).toFloat()
          setStroke(dpToPx(2), Color.parseColor("#3F3F46"))
          setColor(Color.TRANSPARENT)
        }
        background = shape
        layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
          rightMargin = dpToPx(16)
        }

        // Highlight border and background while focused
        setOnFocusChangeListener { v, hasFocus ->
          (v.background as? GradientDrawable)?.apply {
            setStroke(dpToPx(2), Color.parseColor(if (hasFocus) "#EAB308" else "#3F3F46"))
            setColor(if (hasFocus) Color.parseColor("#27272A") else Color.TRANSPARENT)
          }
        }

        // Sent with an empty payload; the JS side knows the row from the view that sent it.
        setOnClickListener { onTitleAction(emptyMap()) }
      }
      bar.addView(action)
    }

    return bar
  }

  // ── Hybrid mode ───────────────────────────────────────────────────────────

  private fun buildHybridGrid() {
    // Checked again here. The row needs a height, and it needs either columns or a fixed item
    // width.
    if (itemHeight <= 0) return
    if (numColumns < 1 && itemWidth <= 0) return
    removeAllViews()
    // numColumns 1 gives a single-column vertical grid. A horizontal grid is used only when
    // numColumns is 0 or less and itemWidth is positive.
    val isVertical = numColumns >= 1
    val grid = if (isVertical) VerticalGridView(context).apply {
      itemAnimator = null
      setNumColumns(numColumns)
      descendantFocusability = FOCUS_AFTER_DESCENDANTS
    } else createHorizontalGrid()
    val gridHeight = if (isVertical) LayoutParams.MATCH_PARENT else itemHeight
    grid.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight)
    // This view takes the same height as the grid, so a horizontal hybrid row is exactly one item
    // tall.
    setLayoutParams(FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight))
    grid.setBackgroundColor(Color.TRANSPARENT)
    grid.clipChildren = false
    grid.clipToPadding = false
    if (gap > 0) {
      when (grid) {
        is HorizontalGridView -> grid.setHorizontalSpacing(gap)
        is VerticalGridView -> {
          grid.setVerticalSpacing(gap)
          // Horizontal spacing matters only between columns, so a single-column grid gets vertical
          // spacing alone.
          if (numColumns > 1) grid.setHorizontalSpacing(gap)
        }
      }
    }

    if (contentInsetLeft > 0) { grid.setPadding(contentInsetLeft, 0, 0, 0); grid.clipToPadding = false }

    // total comes from the adapter when each focus event happens. With 20 items, focusing index
    // 17, 18 or 19 emits onEndReached. There is no latch here, so each focus in that range emits
    // again.
    hybridAdapter = FocusableItemAdapter(
      context, pendingReactChildren.size, itemWidth, itemHeight, focusColor, pendingReactChildren,
      { index ->
        lastFocusedPosition = index
        onFocusChange(mapOf("index" to index))
        val total = hybridAdapter?.itemCount ?: 0
        if (total > 0 && index >= total - 3) {
          onEndReached(emptyMap())
        }
      },
      onItemClicked = { index: Int -> onPress(mapOf("index" to index)) },
      onItemLongClicked = { index: Int -> onLongPress(mapOf("index" to index)) },
      strokeWidthArg = focusBorderWidthPx,
      cornerRadiusArg = focusBorderRadiusPx,
    )
    grid.adapter = hybridAdapter

    this.gridView = grid
    attachVisibleRangeTracking(grid)
    addView(grid)
    isInitialized = true

    // Apply tvPreferredFocus once the item views are laid out
    grid.postDelayed({
      if (hasTVPreferredFocus) {
        grid.findViewHolderForAdapterPosition(initialFocusIndex)?.itemView?.requestFocus()
      }
    }, 100)
  }

  // ── Shared grid factory ───────────────────────────────────────────────────

  private fun createHorizontalGrid(): HorizontalGridView {
    val grid = HorizontalGridView(context)
    grid.itemAnimator = null // Disable item animations
    // Pin items at left — no centering so focus stays at the leftmost position
    grid.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_LOW_EDGE)
    // Anchor the selected item at the content inset
    grid.setWindowAlignmentOffset(contentInsetLeft)
    // With the percent disabled, both offsets are absolute pixels. The item edge (offset 0) is
    // aligned to contentInsetLeft from the grid's left edge.
    grid.setWindowAlignmentOffsetPercent(HorizontalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED)
    grid.setItemAlignmentOffset(0)
    grid.setItemAlignmentOffsetPercent(HorizontalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED)
    // Let focus search reach the items inside the grid
    grid.descendantFocusability = FOCUS_AFTER_DESCENDANTS
    // Emits onRowBlur whenever focus leaves the grid as a whole.
    grid.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) onRowBlur(emptyMap())
    }
    return grid
  }

  private fun createVerticalGrid(): VerticalGridView = VerticalGridView(context).apply {
    // The label makes this read this view's column count, not a member of the grid being
    // configured.
    setNumColumns(this@WakoTvListView.numColumns)
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
  }

  // ── Visible range tracking ──────────────────────────────────────────────
  // Reports the visible index range of the grid to JS, throttled to one emit
  // per VISIBLE_RANGE_THROTTLE_MS. Listeners are removed on detach.
  private val VISIBLE_RANGE_THROTTLE_MS = 150L

  private fun attachVisibleRangeTracking(grid: RecyclerView) {
    // Finds the smallest and largest adapter positions among children that have a non-zero visible
    // rect on screen, and emits only when the pair changes. For example, if children 3 to 7 are
    // visible and 8 is fully clipped, it reports first 3 and last 7.
    fun emitRange() {
      // Grid not on screen: reset the reported range once.
      val gridRect = Rect()
      // The grid may be clipped off screen by a scrolling parent. Then it reports -1/-1 only if
      // something was reported before.
      if (!grid.getGlobalVisibleRect(gridRect) || gridRect.height() <= 0) {
        if (lastVisibleFirst != -1 || lastVisibleLast != -1) {
          lastVisibleFirst = -1
          lastVisibleLast = -1
          onVisibleRangeChange(mapOf("first" to -1, "last" to -1, "total" to (grid.adapter?.itemCount ?: 0)))
        }
        return
      }
      var first = Int.MAX_VALUE
      var last = Int.MIN_VALUE
      for (i in 0 until grid.childCount) {
        val child = grid.getChildAt(i) ?: continue
        val idx = grid.getChildAdapterPosition(child)
        // Children being removed or not yet bound have no adapter position and are skipped.
        if (idx == RecyclerView.NO_POSITION) continue
        // Count only children that are actually visible on screen
        val childRect = Rect()
        if (!child.getGlobalVisibleRect(childRect) || childRect.height() == 0) continue
        if (idx < first) first = idx
        if (idx > last) last = idx
      }
      // No visible children: reset the reported range once.
      if (last < 0) {
        if (lastVisibleFirst != -1 || lastVisibleLast != -1) {
          lastVisibleFirst = -1
          lastVisibleLast = -1
          onVisibleRangeChange(mapOf("first" to -1, "last" to -1, "total" to (grid.adapter?.itemCount ?: 0)))
        }
        return
      }
      // Only emit when the range changed
      if (first == lastVisibleFirst && last == lastVisibleLast) return
      lastVisibleFirst = first
      lastVisibleLast = last
      onVisibleRangeChange(mapOf("first" to first, "last" to last, "total" to (grid.adapter?.itemCount ?: 0)))
    }

    fun scheduleEmit() {
      pendingVisibleRangeRunnable?.let { visibleRangeHandler.removeCallbacks(it) }
      val r = Runnable { emitRange() }
      pendingVisibleRangeRunnable = r
      visibleRangeHandler.postDelayed(r, VISIBLE_RANGE_THROTTLE_MS)
    }

    // Each new grid gets its own scroll listener. A grid that is replaced is dropped along with
    // its listener.
    grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { scheduleEmit() }
    })
    // Also catch position changes that don't dispatch scroll events.
    val listener = ViewTreeObserver.OnScrollChangedListener { scheduleEmit() }
    // The tree observer outlives this grid, so the listener is kept to be removed in
    // onDetachedFromWindow, and a grid built anew drops the listener of the grid it replaces.
    // This view's observer is the window's while attached (a removed grid's is not), and it
    // hands its listeners to the window's when attached.
    scrollChangedListenerRef?.let { viewTreeObserver.removeOnScrollChangedListener(it) }
    viewTreeObserver.addOnScrollChangedListener(listener)
    scrollChangedListenerRef = listener
    // Records the grid now being tracked; onDetachedFromWindow clears it.
    trackedGridRef = grid
    // Fire once after initial layout settles so JS has an initial range.
    grid.post { emitRange() }
  }

  // ── Focus handling ────────────────────────────────────────────────────────

  override fun focusSearch(focused: View?, direction: Int): View? {
    // Focus coming from outside this view: return the last-focused item
    // in the grid when it is laid out.
    if (focused == null || !isAncestorOf(focused)) {
      // Used when focus enters from outside the row. If the last focused position is not laid out,
      // this falls back to the default search.
      gridView?.findViewHolderForAdapterPosition(lastFocusedPosition)?.itemView?.let { return it }
      return super.focusSearch(focused, direction)
    }
    return super.focusSearch(focused, direction)
  }

  /**
   * Walks the parent chain, so it returns true for any depth of descendant and false for this view
   * itself.
   */
  private fun isAncestorOf(view: View): Boolean {
    var parent = view.parent
    while (parent != null) {
      if (parent === this) return true
      parent = parent.parent
    }
    return false
  }

  override fun addFocusables(views: ArrayList<View>?, direction: Int, focusableMode: Int) {
    // While the grid holds focus, use the default traversal.
    val grid = gridView
    // Three cases: while the grid has focus, the default list is used; for left or right movement
    // into a filled grid, the grid's items are offered; otherwise only this view is offered. For
    // example, pressing down from the row above lands on this view, and requestFocus then forwards
    // focus to the last focused item.
    if (grid != null && grid.hasFocus()) {
      super.addFocusables(views, direction, focusableMode)
      return
    }
    // Left/right into a populated grid: offer the grid's own focusables.
    val hasChildren = grid != null && grid.childCount > 0
    val horizontal = direction == FOCUS_LEFT || direction == FOCUS_RIGHT
    if (horizontal && hasChildren) {
      grid?.addFocusables(views, direction, focusableMode)
      return
    }
    // Empty grid, or vertical navigation: offer this view itself.
    if (isFocusable && visibility == View.VISIBLE && views != null) {
      views.add(this)
    }
  }

  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // Target the last-focused item explicitly when it is laid out.
    val item = gridView?.findViewHolderForAdapterPosition(lastFocusedPosition)?.itemView
    if (item != null) {
      // Forwards focus to the remembered item so the row returns to where the user left it. If
      // that item is not laid out, the default handling applies, and with FOCUS_AFTER_DESCENDANTS
      // it tries the descendants first.
      return item.requestFocus(direction, previouslyFocusedRect)
    }
    return super.requestFocus(direction, previouslyFocusedRect)
  }

  fun requestFocusOnItem(index: Int) {
    // Posted so a layout queued by the caller runs first. It does nothing if the holder still does
    // not exist.
    gridView?.post {
      gridView?.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
    }
  }

  // ── Lifecycle ─────────────────────────────────────────────────────────────

  override fun onAttachedToWindow() {
    // onDetachedFromWindow removed the listener from the window's observer. Removing before adding
    // keeps it registered once even if it is still present.
    super.onAttachedToWindow()
    // Registers again what onDetachedFromWindow removed (removed first, so it is held once).
    scrollChangedListenerRef?.let { viewTreeObserver.removeOnScrollChangedListener(it); viewTreeObserver.addOnScrollChangedListener(it) }
    (gridView as? HorizontalGridView)?.let { hg ->
      hg.post {
        // Rebind visible holders, then restore selection on the tracked item.
        adapter?.bindVisibleHolders(hg)
        // For example, with lastFocusedPosition 5 and initialFocusIndex 2, selection returns to 5.
        // Position 0 is never set explicitly.
        val target = maxOf(lastFocusedPosition, initialFocusIndex)
        if (target > 0) hg.setSelectedPosition(target)
      }
    }
  }

  /**
   * The pending emit is cancelled as well, so no range event is sent after detach. The listener
   * reference is kept for the next attach.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The grid is detached before this view, so only this view still has the window's observer.
    // The listener is kept for onAttachedToWindow.
    scrollChangedListenerRef?.let { listener ->
      viewTreeObserver.removeOnScrollChangedListener(listener)
    }
    trackedGridRef = null
    pendingVisibleRangeRunnable?.let { visibleRangeHandler.removeCallbacks(it) }
    pendingVisibleRangeRunnable = null
  }

  // ── Utils ─────────────────────────────────────────────────────────────────

  private fun dpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

  /**
   * The same ancestor walk as findVerticalList, returning only whether an ancestor was found.
   */
  private fun isInsideVerticalList(): Boolean {
    var p = parent
    while (p != null) {
      if (p is WakoVerticalListView) return true
      p = p.parent
    }
    return false
  }

  /**
   * Only ACTION_DOWN is handled. Up and down go to the enclosing WakoVerticalListView's
   * navigateToAdjacentRow with +1 or -1 and are consumed when it returns true. Left on the item at
   * adapter position 0 emits onLeftEdge and is consumed, so focus does not move out on the left.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN) {
      val inVerticalList = isInsideVerticalList()
      // Vertical grids: let Android handle up/down natively.
      if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        // A multi-column grid moves between its own rows, so this view never hands up and down to
        // the enclosing list.
        if (numColumns > 1) {
          return super.dispatchKeyEvent(event)
        }
        val dir = if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
        if (inVerticalList) {
          // Try navigating to an adjacent row within this WakoVerticalListView first
          val verticalList = findVerticalList()
          if (verticalList?.navigateToAdjacentRow(this, dir) == true) {
            return true
          }
          // No adjacent row — fall through to the default handling
        }
        // Not in vertical list: let the default handling do the navigation
      }
      if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        val grid = gridView
        if (grid == null) return super.dispatchKeyEvent(event)
        // focusedChild is the grid's direct child that has or contains focus. If there is none,
        // the key goes on to the default handling.
        val focused = grid.focusedChild
        if (focused == null) return super.dispatchKeyEvent(event)
        val position = grid.getChildAdapterPosition(focused)
        if (position == 0) {
          onLeftEdge(emptyMap())
          return true
        }
      }
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Returns the nearest enclosing WakoVerticalListView, or null when the row is not inside one.
   */
  private fun findVerticalList(): WakoVerticalListView? {
    var p = parent
    while (p != null) {
      if (p is WakoVerticalListView) return p
      p = p.parent
    }
    return null
  }
}
