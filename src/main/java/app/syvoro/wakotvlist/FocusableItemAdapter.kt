/*
 * Supplies RecyclerView rows that each place a prebuilt child view from reactChildren inside a
 * focusable frame with rounded corners. onCreateViewHolder builds an outer FrameLayout whose
 * foreground GradientDrawable draws the focus stroke, plus an inner clipped container, and
 * bindItem moves the matching child into that container. Focus, blur, click and long-click
 * listeners look up the row's adapter position at event time by walking up to the RecyclerView,
 * and they skip the callback when no position is found. setItemCount replaces the count and
 * refreshes the whole list.
 */
package app.syvoro.wakotvlist

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class FocusableItemAdapter(
    private val context: Context,
    private var itemCount: Int,
    private val itemWidth: Int,
    private val itemHeight: Int,
    private val focusColor: Int,
    private val reactChildren: List<View>,
    private val onItemFocused: (Int) -> Unit,
    private val onItemBlurred: ((Int) -> Unit)? = null,
    private val onItemClicked: (Int) -> Unit,
    private val onItemLongClicked: (Int) -> Unit,
    strokeWidthArg: Int = 0,
    cornerRadiusArg: Int = 0
) : RecyclerView.Adapter<FocusableItemAdapter.ItemHolder>() {

    // Default stroke width and corner radius scale with the item size relative to 200px
    private val density = if (itemWidth > 0) itemWidth / 200f else itemHeight / 200f
    /**
     * For example, itemWidth 300 gives density 1.5, a stroke of 6 and a radius of 24. itemWidth 50
     * gives density 0.25, so a stroke of 1 and a radius of 4 are raised to the floors of 2 and 8.
     */
    private val strokeWidth = if (strokeWidthArg > 0) strokeWidthArg else (4 * density).toInt().coerceAtLeast(2)
    private val cornerRadius = if (cornerRadiusArg > 0) cornerRadiusArg else (16 * density).toInt().coerceAtLeast(8)

    inner class ItemHolder(itemView: View, val contentContainer: FrameLayout) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = itemCount

    /**
     * Every position gets its own view type, so a recycled holder is reused only for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        // A width of zero or less makes the row fill the parent's width.
        val outerW = if (itemWidth > 0) itemWidth else ViewGroup.LayoutParams.MATCH_PARENT
        val view = FrameLayout(context)
        view.layoutParams = ViewGroup.LayoutParams(outerW, itemHeight)
        // The stroke keeps its full width from the start and is only transparent, so a focus
        // change alters its color but never the row's size.
        view.foreground = GradientDrawable().apply {
            cornerRadius = this@FocusableItemAdapter.cornerRadius.toFloat()
            setStroke(strokeWidth, Color.TRANSPARENT)
        }

        val container = FrameLayout(context)
        container.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Clipping to a rounded outline keeps the child's content inside the same radius that the
        // stroke uses.
        container.clipToOutline = true
        container.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, cornerRadius.toFloat())
            }
        }

        view.addView(container)
        // Without focusability the row could not take focus, so the focus listener and the stroke
        // would never change.
        view.isFocusable = true

        bindListeners(view)

        return ItemHolder(view, container)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        bindItem(holder, position)
    }

    fun bindItem(holder: ItemHolder, position: Int) {
        holder.contentContainer.tag = position

        // When no child exists for this position, the container keeps whatever it already held.
        val child = reactChildren.getOrNull(position) ?: return

        // Move the child into this holder unless it is already attached here
        if (child.parent != holder.contentContainer) {
            (child.parent as? ViewGroup)?.removeView(child)
            // The child is added only once it has no parent, and the container is cleared first so
            // it holds just this child.
            if (child.parent == null) {
                holder.contentContainer.removeAllViews()
                holder.contentContainer.addView(child, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
        }
    }

    fun setItemCount(count: Int) {
        val prev = itemCount
        itemCount = count
        if (prev != count) {
            // A call with an unchanged count does nothing, so if the children change while the
            // count stays the same, the rows are not rebound.
            notifyDataSetChanged()
        }
    }

    private fun bindListeners(itemView: View) {
        itemView.setOnFocusChangeListener { view, hasFocus ->
            onItemFocusChanged(itemView, view, hasFocus)
        }
        itemView.setOnClickListener { view ->
            onItemClick(itemView, view)
        }
        itemView.setOnLongClickListener { view ->
            onItemLongClick(itemView, view)
        }
    }

    /**
     * The stroke color changes even when no position is found; only the focus and blur callbacks
     * depend on finding one.
     */
    private fun onItemFocusChanged(itemView: View, view: View, hasFocus: Boolean) {
        val position = findPosition(itemView)
        if (hasFocus && position != RecyclerView.NO_POSITION) {
            onItemFocused(position)
        }
        if (!hasFocus && position != RecyclerView.NO_POSITION) {
            onItemBlurred?.invoke(position)
        }
        (itemView.foreground as? GradientDrawable)?.setStroke(
            strokeWidth,
            if (hasFocus) focusColor else Color.TRANSPARENT
        )
    }

    private fun onItemClick(itemView: View, view: View) {
        val position = findPosition(itemView)
        if (position != RecyclerView.NO_POSITION) {
            onItemClicked(position)
        }
    }

    private fun onItemLongClick(itemView: View, view: View): Boolean {
        val position = findPosition(itemView)
        if (position != RecyclerView.NO_POSITION) {
            onItemLongClicked(position)
        }
        // This returns true even without a position, so the long press is always consumed and no
        // click follows it.
        return true
    }

    // Walks up the view hierarchy until the enclosing RecyclerView is found
    private fun findPosition(view: View?): Int {
        var current = view
        while (current != null) {
            val parent = current.parent
            if (parent is RecyclerView) {
                // The result can still be NO_POSITION, and every caller checks for that before
                // invoking a callback.
                return parent.getChildAdapterPosition(current)
            }
            current = parent as? View
        }
        return RecyclerView.NO_POSITION
    }
}
