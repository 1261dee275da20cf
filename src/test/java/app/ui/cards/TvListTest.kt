package app.ui.cards

import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import host.StepPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvListTest {
  private val out = ByteArrayOutputStream()
  private val player = StepPlayer(PrintStream(out, true))

  /** Plays [steps] and gives the events they printed as "name index" (or just the name). */
  private fun play(steps: String): List<String> {
    out.reset()
    val list = JSONArray(steps)
    for (i in 0 until list.length()) player.step(list.getJSONObject(i))
    return out.toString().lines().filter { it.startsWith("{\"event\"") }.map { JSONObject(it) }
      .filter { it.getString("event") != "onVisibleRangeChange" && it.getString("event") != "onRowBlur" }
      .map { e -> e.getString("event") + (e.getJSONObject("payload").optInt("index", -1).takeIf { it >= 0 }?.let { " $it" } ?: "") }
  }

  private fun cards(prefix: String, n: Int) = (0 until n).joinToString(",", "[", "]") { """{"id": "$prefix$it", "title": "Card $it"}""" }

  private fun row(variant: String, data: String, extra: String = "") =
    """{"mount": "WakoTvList", "width": 320, "props": {"variant": "$variant", "itemWidth": 60, "itemHeight": 60, "gap": 4, "hasTVPreferredFocus": true, "nativeData": $data $extra}}"""

  private val decor get() = player.activity.window.decorView
  private fun focusedIndex(tag: Int): Int {
    val grid = player.appContext.findView<ViewGroup>(tag)!!.let { find<RecyclerView>(it) }!!
    return grid.getChildAdapterPosition(grid.focusedChild ?: return -1)
  }

  private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

  private fun <T : View> find(view: View, cls: Class<T>): T? = if (cls.isInstance(view)) cls.cast(view)
    else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

  @Test
  fun nativeRowMovesFocusPressesAndReportsTheLeftEdge() {
    val events = play("""[${row("landscape", cards("l", 6), ""","focusColor": "#FF0000"""")}, {"wait": 400},
      {"key": "DPAD_RIGHT"}, {"key": "DPAD_RIGHT"}, {"key": "ENTER"}, {"key": "ENTER", "repeat": 12},
      {"key": "DPAD_LEFT"}, {"key": "DPAD_LEFT"}, {"key": "DPAD_LEFT"}]""")
    assertEquals(listOf("onFocusChange 0", "onFocusChange 1", "onFocusChange 2", "onPress 2", "onLongPress 2",
      "onFocusChange 1", "onFocusChange 0", "onLeftEdge"), events)
    // The focused card is scaled up (its animation runs on the looper).
    val card = decor.findFocus()
    player.idle(300)
    assertEquals(1.05f, card.scaleX, 0.001f)
  }

  @Test
  fun everyVariantLaysOutAndAGridReportsItsEnd() {
    val data = """[{"id": "a", "title": "Up", "isUpcoming": true, "upcomingLabel": "Friday"}, {"id": "b", "title": "Wait", "isLoading": true},
      {"id": "c", "title": "Ada Lovelace"}, {"id": "all", "title": "See all", "isSeeAllCard": true}]"""
    for (variant in listOf("landscape", "poster", "posterLight", "episode", "circle")) {
      play("[${row(variant, data)}, {\"wait\": 100}]")
      val grid = find<RecyclerView>(player.appContext.findView<View>(lastTag())!!)!!
      assertEquals(variant, 4, grid.childCount)
      assertEquals(variant, 60, grid.getChildAt(0).width)
    }
    // A grid of 3 columns with 9 cards reports its end once focus reaches the last 6.
    play("""[{"mount": "WakoTvList", "height": 400, "props": {"variant": "poster", "numColumns": 3, "itemWidth": 60, "itemHeight": 60,
      "hasTVPreferredFocus": true, "nativeData": ${cards("g", 9)}}}, {"wait": 400}]""")
    assertEquals(listOf("onFocusChange 3", "onEndReached", "onFocusChange 6"), play("""[{"key": "DPAD_DOWN"}, {"key": "DPAD_DOWN"}]"""))
  }

  private fun lastTag() = out.toString().lines().last { it.startsWith("{\"mounted\"") }.let { JSONObject(it).getInt("tag") }

  @Test
  fun anEmptyListWithATitleShowsItsPlaceholder() {
    play("""[${row("poster", "[]", ""","sectionTitle": "Watchlist"""")}]""")
    val list = player.appContext.findView<ViewGroup>(lastTag())!!
    assertEquals(null, find<RecyclerView>(list))
    val texts = mutableListOf<String>()
    fun collect(v: View) { if (v is android.widget.TextView) texts += v.text.toString(); (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { collect(g.getChildAt(it)) } } }
    collect(list)
    assertEquals(listOf("Watchlist", "No items"), texts)
  }

  @Test
  fun hybridModeWrapsReactChildrenInFocusableHolders() {
    val child = """{"mount": "WakoNestedScroll", "parent": 1, "width": 60, "height": 60}"""
    play("""[{"mount": "WakoTvList", "width": 320, "props": {"mode": "hybrid", "itemWidth": 60, "itemHeight": 60, "hasTVPreferredFocus": true}},
      $child, $child, $child, $child, $child, {"wait": 400}]""")
    // Focus on any of the last 3 of the 5 children reports the end.
    assertEquals(listOf("onFocusChange 1", "onFocusChange 2", "onEndReached", "onPress 2"),
      play("""[{"key": "DPAD_RIGHT"}, {"key": "DPAD_RIGHT"}, {"key": "ENTER"}]"""))
    // Each holder shows its own React child.
    val grid = find<RecyclerView>(player.appContext.findView<View>(1)!!)!!
    assertSame(player.appContext.findView<View>(4), (grid.findViewHolderForAdapterPosition(2)!!.itemView as ViewGroup).getChildAt(0).let { (it as ViewGroup).getChildAt(0) })
    // In a grid (all 5 laid out) focus leaves for another row and comes back to the child it was on.
    val cell = child.replace("\"parent\": 1", "\"parent\": 7")
    play("""[{"mount": "WakoTvList", "height": 200, "props": {"mode": "hybrid", "numColumns": 5, "itemWidth": 60, "itemHeight": 60}},
      $cell, $cell, $cell, $cell, $cell, {"wait": 100}, {"call": "WakoTvList.requestFocus", "args": [7, 2]}, {"wait": 50},
      {"call": "WakoTvList.requestFocus", "args": [1, 0]}, {"wait": 50}]""")
    player.appContext.findView<View>(7)!!.requestFocus()
    assertEquals(2, focusedIndex(7))
  }

  @Test
  fun requestFocusAndScrollToIndexMoveTheRow() {
    play("[${row("poster", cards("p", 12))}, {\"wait\": 400}]")
    val events = play("""[{"call": "WakoTvList.requestFocus", "args": [1, 3]}, {"wait": 50}]""")
    assertEquals(listOf("onFocusChange 3"), events)
    assertEquals(3, focusedIndex(1))
    play("""[{"call": "WakoTvList.scrollToIndex", "args": [1, 10, false]}, {"wait": 50}]""")
    val grid = find<RecyclerView>(player.appContext.findView<View>(1)!!)!!
    assertEquals(0, grid.findViewHolderForAdapterPosition(10)!!.itemView.left)
  }

  @Test
  fun verticalListScrollsToTheFocusedRowAndRestoresIt() {
    val rowIn = { p: String -> """{"mount": "WakoTvList", "parent": 1, "width": 320, "height": 200, "props": {"variant": "poster", "itemWidth": 60, "itemHeight": 60, "nativeData": ${cards(p, 4)}}}""" }
    play("""[{"mount": "WakoVerticalList", "height": 300, "props": {"scrollOffset": 10}}, ${rowIn("a")}, ${rowIn("b")}, ${rowIn("c")},
      {"call": "WakoTvList.requestFocus", "args": [2, 1]}, {"wait": 50}]""")
    assertEquals(listOf("onRowFocused 1", "onFocusChange 0"), play("""[{"key": "DPAD_DOWN"}, {"wait": 400}]"""))
    val scroll = player.appContext.findView<ViewGroup>(1)!!.getChildAt(0)
    assertEquals(190, scroll.scrollY)
    // Focus leaves the list for a row outside it, and restoreFocus brings it back to the row it was on.
    play("""[${row("circle", cards("o", 2)).replace("true", "false")}, {"call": "WakoTvList.requestFocus", "args": [5, 0]}, {"wait": 50}]""")
    assertTrue(player.appContext.findView<ViewGroup>(5)!!.hasFocus())
    play("""[{"call": "WakoVerticalList.restoreFocus", "args": [1]}, {"wait": 50}]""")
    assertTrue(player.appContext.findView<ViewGroup>(3)!!.hasFocus())
  }

  @Test
  fun verticalListInsertsAndRemovesRowsByTheirIndex() {
    val rowIn = { p: String -> """{"mount": "WakoTvList", "parent": 1, "width": 320, "height": 100, "props": {"variant": "poster", "itemWidth": 60, "itemHeight": 60, "nativeData": ${cards(p, 2)}}}""" }
    play("""[{"mount": "WakoVerticalList", "height": 300}, ${rowIn("a")}, ${rowIn("b")}, ${rowIn("c")}, {"wait": 50}]""")
    val list = player.appContext.findView<ViewGroup>(1)!!
    val (a, c) = player.appContext.findView<View>(2)!! to player.appContext.findView<View>(4)!!
    val rows = { ((list.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).let { l -> (0 until l.childCount).map { (l.getChildAt(it) as ViewGroup).getChildAt(0) } } }
    // React removes the first row by its index, then focus goes to the last row, now row 1.
    list.removeViewAt(0)
    assertEquals(listOf(3, 4), rows().map { it.id })
    assertEquals(listOf("onRowFocused 1", "onFocusChange 0"), play("""[{"call": "WakoTvList.requestFocus", "args": [4, 0]}, {"wait": 50}]"""))
    // React moves the row back to the top; up from the last row (now row 2) reaches row 1.
    list.addView(a, 0)
    assertEquals(listOf(2, 3, 4), rows().map { it.id })
    assertTrue(c.hasFocus())
    assertEquals(listOf("onRowFocused 1", "onFocusChange 0"), play("""[{"key": "DPAD_UP"}, {"wait": 50}]"""))
  }

  /** How many scroll listeners the window's tree observer holds. */
  private fun scrollListeners(): Int = org.robolectric.util.ReflectionHelpers.getField<Any>(decor.viewTreeObserver, "mOnScrollChangedListeners")
    ?.let { org.robolectric.util.ReflectionHelpers.callInstanceMethod<Int>(it, "size") } ?: 0

  @Test
  fun aRowHoldsOneWindowScrollListenerWhileAttached() {
    play("[${row("poster", cards("p", 3))}, {\"wait\": 100}]")
    val held = scrollListeners()
    // A rebuilt grid replaces the listener; a detached row gives it up and takes it again when back.
    play("""[{"update": 1, "props": {"variant": "landscape"}}, {"wait": 100}]""")
    assertEquals(held, scrollListeners())
    val view = player.appContext.findView<View>(1)!!
    val content = decor.findViewById<ViewGroup>(android.R.id.content)!!
    content.removeView(view)
    assertEquals(held - 1, scrollListeners())
    content.addView(view)
    assertEquals(held, scrollListeners())
  }

  @Test
  fun tvFocusRestoresTheFocusedCardWhenTheWindowRegainsFocus() {
    play("[${row("landscape", cards("l", 4))}, {\"wait\": 400}, {\"key\": \"DPAD_RIGHT\"}, {\"windowFocus\": false}]")
    val card = decor.findFocus()
    // Focus drifts onto the content root (focusable, as React Native's root view is on TV) while
    // another window has it.
    val content = decor.findViewById<ViewGroup>(android.R.id.content)!!
    content.isFocusable = true
    content.requestFocus()
    play("[{\"windowFocus\": true}, {\"wait\": 600}]")
    assertSame(card, decor.findFocus())
  }

  @Test
  fun nestedScrollHostKeepsThePagerFromADragItsChildCanUse() {
    val calls = mutableListOf<Boolean>()
    val host = player.appContext.createView("WakoNestedScroll", player.activity, emptyMap()) as ViewGroup
    // A horizontal scroller (as React Native's ScrollView is) with content wider than itself.
    host.addView(HorizontalScrollView(player.activity).apply { addView(View(player.activity).apply { minimumWidth = 1000 }) }, 320, 100)
    // The pager's one page holds the host, in a frame that records what it is asked.
    val page = object : FrameLayout(player.activity) {
      override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { calls += disallow; super.requestDisallowInterceptTouchEvent(disallow) }
    }.apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); addView(host) }
    val pager = ViewPager2(player.activity)
    pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = 1
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(page) {}
      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
    decor.findViewById<ViewGroup>(android.R.id.content)!!.addView(pager, FrameLayout.LayoutParams(320, 200))
    player.idle(100)
    val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 50f, 0)
    host.onInterceptTouchEvent(down)
    // A drag along the pager towards content the row still has keeps the pager out; a vertical one hands it back.
    host.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40f, 52f, 0))
    host.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100f, 150f, 0))
    assertEquals(listOf(true, true, false), calls)
  }

  @Test
  fun aSeeAllHolderReboundToACardGetsTheCardsLook() {
    play("""[{"mount": "WakoTvList", "width": 320, "props": {"variant": "landscape", "itemWidth": 60, "itemHeight": 60,
      "nativeData": [{"id": "a", "title": "A"}, {"id": "all", "title": "See all", "isSeeAllCard": true}]}}, {"wait": 100},
      {"update": 1, "props": {"nativeData": [{"id": "a", "title": "A"}, {"id": "b", "title": "B"}]}}, {"wait": 100}]""")
    val grid = find<RecyclerView>(player.appContext.findView<View>(1)!!)!!
    val fresh = find<FrameLayout>((grid.getChildAt(0) as ViewGroup).getChildAt(0))!!
    val rebound = find<FrameLayout>((grid.getChildAt(1) as ViewGroup).getChildAt(0))!!
    // The card's surface and its scrim, as on a card never used for "See all".
    val cardBg = { frame: ViewGroup -> frame.getChildAt(0) as ViewGroup }
    assertTrue(cardBg(rebound).background is ColorDrawable)
    assertEquals(cardBg(fresh).getChildAt(1).visibility, cardBg(rebound).getChildAt(1).visibility)
    assertEquals(View.VISIBLE, cardBg(rebound).getChildAt(1).visibility)
    // A circle that showed initials for a card with no image shows its poster, with the chevron, as "See all".
    play("""[{"mount": "WakoTvList", "width": 320, "props": {"variant": "circle", "itemWidth": 60, "itemHeight": 90,
      "nativeData": [{"id": "a", "title": "Ada Lovelace"}]}}, {"wait": 100},
      {"update": 2, "props": {"nativeData": [{"id": "all", "title": "See all", "isSeeAllCard": true}]}}, {"wait": 100}]""")
    val poster = find<android.widget.ImageView>(find<RecyclerView>(player.appContext.findView<View>(2)!!)!!.getChildAt(0))!!
    assertEquals(View.VISIBLE, poster.visibility)
    assertEquals(View.GONE, (poster.parent as ViewGroup).getChildAt(1).visibility)
  }
}
