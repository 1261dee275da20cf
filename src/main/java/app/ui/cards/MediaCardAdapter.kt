/*
 * Builds, binds and animates focusable media cards for a RecyclerView, in a layout picked by the
 * variant string: landscape backdrops, posters with or without a text strip, episode thumbnails
 * and circles. Each item is a map of loosely typed values that onBindViewHolder reads by key and
 * casts with as?, so a value that is absent or of the wrong type simply hides its view. The
 * create*Holder methods build the views in code and attach focus, click and long-click listeners,
 * which look up the adapter position when the event fires. submitData swaps the list, rebinds the
 * rows that changed and reports focus again, using the RecyclerView passed in through
 * setRecyclerView. The focus listeners record the id of the last focused item, and the bind path
 * reads it, so the focus ring and scale come back after rebinds and recycling.
 */
package app.ui.cards

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

/**
 * Each callback gets the adapter position found when its event fires, not the position the holder
 * was bound at. cardWidth and cardHeight are the pixel size of the whole card. cardWidth also sets
 * the scale factor that every scaled size below is multiplied by.
 */
class MediaCardAdapter(
    private val context: Context,
    private var items: List<Map<String, Any?>>,
    private val variant: String, // "landscape", "poster", "posterLight", "episode", "circle"
    private val cardWidth: Int,
    private val cardHeight: Int,
    private var focusStrokeColor: Int,
    private val onItemFocused: (Int) -> Unit,
    private val onItemBlurred: (Int) -> Unit,
    private val onItemClicked: (Int) -> Unit,
    private val onItemLongClicked: (Int) -> Unit,
    private var focusOverlayEnabled: Boolean
) : RecyclerView.Adapter<MediaCardAdapter.CardViewHolder>() {
    companion object {
        /**
         * Shared by all adapter instances once it is set. The default typeface is cached too, so a
         * failed asset lookup is not tried again.
         */
        private var iconTypeface: Typeface? = null

        /**
         * Tries the asset at fonts/Ionicons.ttf, then at the asset root. It falls back to
         * Typeface.DEFAULT when neither can be created.
         */
        fun loadIconTypeface(context: Context): Typeface {
            if (iconTypeface == null) {
                iconTypeface = try {
                    val internalFile = File(context.filesDir.parentFile, "files")
                    var assetTypeface: Typeface? = null
                    try { assetTypeface = Typeface.createFromAsset(context.assets, "fonts/Ionicons.ttf") } catch (e: Exception) {}
                    if (assetTypeface == null) {
                        try { assetTypeface = Typeface.createFromAsset(context.assets, "Ionicons.ttf") } catch (e: Exception) {}
                    }
                    assetTypeface ?: Typeface.DEFAULT
                } catch (e: Exception) {
                    Typeface.DEFAULT
                }
            }
            // Never null here, because the block above always assigns either a loaded typeface or
            // the default.
            return iconTypeface!!
        }
    }

    /**
     * Ratio of the actual card width to a fixed width per variant. A landscape card 525 px wide
     * gives 525 / 350 = 1.5, and a 160 px poster gives 0.8. Text sizes, margins, corner radii and
     * icon sizes below are multiplied by it.
     */
    private val scale = cardWidth.toFloat() / when (variant) { "landscape" -> 350f; "episode" -> 560f; else -> 200f }
    private val typeface = loadIconTypeface(context)
    /**
     * Ring thickness in pixels: 3 dp, but never under 3 px. At density 2.0 it is 6 px. The border
     * frames are also padded by this value so their content sits inside the stroke.
     */
    private val borderWidth = (3 * context.resources.displayMetrics.density).toInt().coerceAtLeast(3)
    /**
     * 16 px at scale 1 and 24 px at scale 1.5. The clip masks subtract borderWidth from it so the
     * clip follows the inner edge of the ring.
     */
    private val cardCornerRadius = (16 * scale).toInt()
    /**
     * Only the poster variant reserves a text strip under the image. posterLight gets 0, so its
     * image fills the whole card height.
     */
    private val textAreaHeight = if (variant == "poster") (68 * scale).toInt() else 0
    /**
     * Density-based, not scaled: 44 dp is 88 px at density 2.0. It is subtracted from cardHeight
     * to give the thumbnail height and the progress bar position.
     */
    private val episodeBarHeight = if (variant == "episode") (44 * context.resources.displayMetrics.density).toInt() else 0
    private val lightPoster = variant == "posterLight"
    private val badgeBackgroundColor = Color.parseColor("#99000000")
    private val primaryTextColor = Color.parseColor("#FAFAFA")
    private val secondaryTextColor = Color.parseColor("#A1A1AA")
    private val surfaceColor = Color.parseColor("#18181B")
    private val dividerColor = Color.parseColor("#33FFFFFF")
    private val progressColor = Color.parseColor("#EAB308")
    private val scrimEndColor = Color.parseColor("#CC000000")
    private val completedColor = Color.parseColor("#4ADE80")
    private val upToDateColor = Color.parseColor("#E88A18")
    private val plannedColor = Color.parseColor("#60A5FA")
    private val droppedColor = Color.parseColor("#6B7280")

    /**
     * Id of the item whose card last gained focus. The focus listeners write it, and it is never
     * cleared on blur. onBindViewHolder compares against it to draw the focus ring and scale, so a
     * recycled holder bound to that item looks focused again.
     */
    private var focusedId: String? = null
    /**
     * Stays 0 in this class, which is the fully transparent ARGB value. Unfocused cards therefore
     * stroke an invisible ring of borderWidth.
     */
    private var defaultStrokeColor: Int = 0

    /**
     * Set through setRecyclerView. While it is null, submitData cannot see the focused child or
     * find bound holders, so every change goes through notifyItemChanged.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Replaces the list and reports the difference by position, not by id. Overlapping positions
     * are compared key by key, and the tail is reported as one insert or one removal. Going from
     * 10 to 12 items checks positions 0 to 9, then inserts 10 and 11. Last, it calls onItemFocused
     * when the item under the focused position has changed.
     */
    fun submitData(newData: List<Map<String, Any?>>) {
        val oldItems = items
        val rv = recyclerView
        val focusedChild = rv?.focusedChild
        // Read before items is replaced, because afterwards positions would refer to the new list.
        val previousFocusPosition = if (rv != null && focusedChild != null) rv.getChildAdapterPosition(focusedChild) else RecyclerView.NO_POSITION
        // The id that was under focus in the old list. It is used later to tell whether the
        // focused slot now shows a different item.
        val preFocusedId = if (previousFocusPosition != RecyclerView.NO_POSITION && previousFocusPosition < oldItems.size) {
            oldItems[previousFocusPosition]["id"] as? String
        } else null
        items = newData

        // Partial rebind changed items
        val minCount = minOf(oldItems.size, newData.size)
        // Only the overlapping range is compared, and only the keys listed here. An item that
        // differs only in other keys, such as overview, is not rebound by this loop.
        for (j in 0 until minCount) {
            val old = oldItems[j]
            val new = newData[j]
            // Values are compared with equals, so an Int 7 against a Double 7.0 counts as a change
            // and triggers a rebind.
            if (old["imageUrl"] != new["imageUrl"] ||
                old["title"] != new["title"] ||
                old["year"] != new["year"] ||
                old["rating"] != new["rating"] ||
                old["statusIcon"] != new["statusIcon"] ||
                old["badgeText"] != new["badgeText"] ||
                old["hasLinkedSource"] != new["hasLinkedSource"] ||
                old["progress"] != new["progress"] ||
                old["subtitle"] != new["subtitle"] ||
                old["isUpcoming"] != new["isUpcoming"] ||
                old["upcomingLabel"] != new["upcomingLabel"] ||
                old["isLoading"] != new["isLoading"] ||
                old["badgeColor"] != new["badgeColor"] ||
                old["id"] != new["id"] ||
                old["isSeeAllCard"] != new["isSeeAllCard"]
            ) {
                // A holder currently bound at j is rebound on the spot, which applies the new
                // values at once without a change notification.
                val vh = recyclerView?.findViewHolderForAdapterPosition(j) as? CardViewHolder
                if (vh != null) {
                    onBindViewHolder(vh, j)
                } else {
                    // For a position with no bound holder, the payload "badge" is sent. The
                    // three-argument onBindViewHolder turns any non-empty payload into a full bind
                    // when that row is next bound.
                    notifyItemChanged(j, "badge")
                }
            }
        }
        if (newData.size > oldItems.size) {
            val grid = recyclerView
            grid?.stopScroll()
            // New rows are always reported as appended after the old ones. A list that both grew
            // and changed order is handled as changes over the old range plus an append.
            notifyItemRangeInserted(oldItems.size, newData.size - oldItems.size)
            if (grid is VerticalGridView) {
                // Nudge the grid so newly inserted items get laid out
                grid.post {
                    // Scrolling 1 px down and back leaves the offset unchanged but makes the grid
                    // scroll and lay out again. It is posted so it runs after the insert has been
                    // dispatched.
                    grid.scrollBy(0, 1)
                    grid.scrollBy(0, -1)
                }
            }
        } else if (newData.size < oldItems.size) {
            // Positions beyond the new size are reported as removed from the end. Changes inside
            // the remaining range were already handled above.
            notifyItemRangeRemoved(newData.size, oldItems.size - newData.size)
        }
        // Example: focus was at position 3 on id a, and the new list has id b at 3. The card keeps
        // focus but now shows b, so onItemFocused(3) is called. If position 3 still shows a,
        // nothing is reported.
        if (previousFocusPosition != RecyclerView.NO_POSITION && previousFocusPosition < newData.size && preFocusedId != null) {
            val itemID = newData[previousFocusPosition]["id"] as? String
            // The return only ends the method after reporting, since onItemFocused returns Unit.
            if (itemID != null && itemID != preFocusedId) return onItemFocused(previousFocusPosition)
        } else if (focusedId != null) {
            val idx = newData.indexOfFirst { (it["id"] as? String) == focusedId }
            if (idx >= 0) onItemFocused(idx)
        }
    }

    /**
     * Holds the views onBindViewHolder writes to. Each variant fills only the slots it builds and
     * passes null for the rest, which the bind code skips. Poster cards put their second top-left
     * label in ratingView. Episode cards use the duration label as topLabel, the overview line as
     * subtitleView and the image clip as glowView. Landscape cards pass their scrim as
     * overlayView.
     */
    inner class CardViewHolder(
        itemView: View,
        val posterImage: ImageView,
        val titleText: TextView,
        val topLabel: TextView?,       // year / duration label
        val ratingView: TextView?,
        val statusView: TextView?,     // status icon
        val badgeView: TextView?,
        val subtitleView: TextView?,
        val overlayView: View?,
        val focusIcon: View?,   // play / link icon shown on focus
        val progressTrack: View?,
        val progressFill: View?,
        val overviewView: TextView? = null,
        val upcomingView: TextView? = null,
        val glowView: View? = null,
        val loadingBar: ProgressBar? = null,
        val initialsView: TextView? = null,   // circle: initials fallback
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Walks up from the view through its parents until one is a RecyclerView, then returns that
     * RecyclerView's adapter position for the child on the path. Returns NO_POSITION when the walk
     * leaves the view tree or the card is detached.
     */
    private fun findAdapterPosition(view: View?): Int {
        var current: View? = view
        while (current != null) {
            val parent = current.parent
            if (parent is RecyclerView) {
                return parent.getChildAdapterPosition(current)
            }
            current = if (parent is View) parent else null
        }
        return RecyclerView.NO_POSITION
    }

    /**
     * viewType is ignored, so every holder of one adapter has the same layout. Any variant not
     * matched here, including posterLight, gets the poster layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return when (variant) {
            "landscape" -> createLandscapeHolder()
            "episode" -> createEpisodeHolder()
            "circle" -> createCircleHolder()
            else -> createPosterHolder()
        }
    }

    override fun getItemCount() = items.size

    /**
     * Rebinds, in place, each holder currently attached to rv for any position of the list.
     * Positions without a bound holder are skipped, not notified.
     */
    fun bindVisibleHolders(rv: RecyclerView) {
        val count = items.size
        for (i in 0 until count) {
            val vh = rv.findViewHolderForAdapterPosition(i) as? CardViewHolder ?: continue
            onBindViewHolder(vh, i)
        }
    }

    /**
     * Binds one card from its map. See-all cards take a separate path. A regular card first undoes
     * any see-all styling left on the recycled holder, then gets its focus ring and scale, then
     * has every optional view set from its key.
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        // Only a Boolean true marks a see-all card. Any other value, including the string "true",
        // binds a regular card.
        if ((item["isSeeAllCard"]) == true) {
            // The title key doubles as the see-all label. Without it, the label is "See all".
            bindSeeAllCard(holder, (item["title"] as? String) ?: "See all")
            return
        }
        // Reset see-all card state if this is a regular card
        // In every variant the image sits in a clip inside the bordered frame.
        val frame = (holder.posterImage.parent?.parent as? FrameLayout)
        // bindSeeAllCard writes this tag when it changes the frame background, the title styling
        // and the overlay. These must be restored before regular binding.
        if (frame?.tag == "seeAll") {
            holder.titleText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            holder.titleText.setTextColor(primaryTextColor)
            // bindSeeAllCard switched the scale type to CENTER to show the chevron at its own
            // size.
            holder.posterImage.scaleType = ImageView.ScaleType.CENTER_CROP
            // As each variant builds its frame: the episode frame is filled and less rounded, the
            // circle's is a ring.
            val resetCardBg = GradientDrawable().apply {
                // At scale 1 with cardWidth 200, the radius is 10 px for episode, 100 px for
                // circle and 16 px for the others.
                cornerRadius = when (variant) { "episode" -> (10 * scale).toInt(); "circle" -> cardWidth / 2; else -> cardCornerRadius }.toFloat()
                setStroke(borderWidth, defaultStrokeColor)
                if (variant == "episode") setColor(surfaceColor)
            }
            frame?.background = resetCardBg
            frame?.tag = null
            holder.overlayView?.visibility = View.VISIBLE
        }

        val id = (item["id"] as? String)
        // A null id never counts as focused, so items without ids never get the focus ring from
        // binding.
        val isFocused = (id != null && id == focusedId)

        // Update border on each bind
        run {
            val bg = frame?.background
            if (bg is GradientDrawable) {
                // The stroke is redrawn on every bind, so a recycled holder cannot keep a ring
                // from the item it showed before.
                bg.setStroke(borderWidth, if (isFocused) focusStrokeColor else defaultStrokeColor)
            }
        }

        // Episode cards grow less on focus, as their focus listener scales them.
        val targetScale = if (isFocused) (if (variant == "episode") 1.03f else 1.05f) else 1f
        // Cancelling first stops a scale animation, started by a focus listener on this recycled
        // view, from overriding the scale set below.
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = targetScale
        holder.itemView.scaleY = targetScale

        val imageUrl = item["imageUrl"] as? String
        val title = item["title"] as? String
        val subtitle = item["subtitle"] as? String
        // Any boxed Number is accepted and converted. The year is truncated, so 2019.9 becomes
        // 2019.
        val year = (item["year"] as? Number)?.toInt()
        val rating = (item["rating"] as? Number)?.toDouble()
        val progress = (item["progress"] as? Number)?.toDouble()
        val badgeText = item["badgeText"] as? String
        val badgeColor = item["badgeColor"] as? String
        val statusIcon = item["statusIcon"] as? String
        val overview = item["overview"] as? String
        // Only a Boolean true sets these flags. Any other value or type counts as false.
        val hasLinkedSource = (item["hasLinkedSource"]) == true
        val isUpcoming = (item["isUpcoming"]) == true
        val isLoading = (item["isLoading"]) == true

        // While loading, the spinner replaces the focus icon. Otherwise the icon shows only on the
        // focused card, and only when focus overlays are enabled.
        if (isLoading) {
            holder.focusIcon?.alpha = 0f
            holder.loadingBar?.let {
                it.visibility = View.VISIBLE
                it.alpha = 1f
            }
        } else {
            holder.loadingBar?.let {
                it.visibility = View.GONE
                it.alpha = 0f
            }
            // Below, every focus icon that is an ImageView, both the landscape play icon and the
            // episode link icon, gets a new IconDrawable. Its glyph is 0.38 of the icon's layout
            // width: a 72 px icon gives a 27.4 px glyph. This replaces the drawable built at
            // creation.
            holder.focusIcon?.let { it.alpha = if (isFocused && focusOverlayEnabled) 1f else 0f }
        }
        
        // Update the focus icon based on link status
        (holder.focusIcon as? ImageView)?.let { iv ->
            iv.setImageDrawable(createIconDrawable(iv.layoutParams.width * 0.38f, hasLinkedSource))
        }

        // Only load image if URL actually changed
        val previous = holder.posterImage.tag as? String
        // The view's tag holds the URL last requested. A rebind with the same URL, including the
        // rebinds from submitData, neither restarts Glide nor shows the placeholder again. A null
        // URL on a view whose tag is null also counts as unchanged.
        val isNewUrl = imageUrl != previous
        if (isNewUrl) {
            holder.posterImage.tag = imageUrl
            if (!imageUrl.isNullOrEmpty()) {
                // Each request gets fresh placeholder and error drawables. dontAnimate shows the
                // result without a crossfade. The listener only logs failures.
                Glide.with(context).load(imageUrl).centerCrop()
                    .placeholder(createPosterPlaceholder())
                    .error(createPosterPlaceholder())
                    .dontAnimate()
                    .listener(PosterLoadListener(position, title, imageUrl))
                    .into(holder.posterImage)
            } else {
                // Clearing cancels any request still bound to this view, so a late result cannot
                // land on a card that now has no image.
                Glide.with(context).clear(holder.posterImage)
                holder.posterImage.setImageDrawable(createPosterPlaceholder())
            }
        }

        // Circle initials fallback: show initials when no image URL
        holder.initialsView?.let { initTv ->
            if (imageUrl.isNullOrEmpty() && !title.isNullOrBlank()) {
                // "blue river" gives "BR", and "river" gives "R". The poster image is hidden while
                // the initials show and is shown again otherwise.
                initTv.text = getInitials(title)
                initTv.visibility = View.VISIBLE
                holder.posterImage.visibility = View.INVISIBLE
            } else {
                initTv.visibility = View.GONE
                holder.posterImage.visibility = View.VISIBLE
            }
        }

        // A null title clears the text rather than keeping the previous item's title.
        holder.titleText.text = title ?: ""

        holder.subtitleView?.let { tv ->
            if (!subtitle.isNullOrEmpty()) {
                tv.text = subtitle; tv.visibility = View.VISIBLE
                if (variant == "poster" || variant == "circle") {
                    // On poster and circle cards, a subtitle takes the second line, so the title
                    // is cut to one line. Without a subtitle, the title may wrap to two.
                    holder.titleText.setMaxLines(1)
                }
            } else {
                tv.visibility = View.GONE
                if (variant == "poster" || variant == "circle") {
                    holder.titleText.setMaxLines(2)
                }
            }
        }
        holder.topLabel?.let { tv ->
            if (year != null) {
                // Episode cards use the year key as a minute count, so 42 reads "42min".
                tv.text = if (variant == "episode") "${year}min" else year.toString()
                tv.visibility = View.VISIBLE
            } else tv.visibility = View.GONE
        }
        holder.ratingView?.let { tv ->
            if (rating != null && rating > 0) {
                // String.format uses the default locale, so 8.46 shows as "★ 8.5", or with a comma
                // in locales that use one. The span colors only index 0, the star.
                val starText = "★ ${String.format("%.1f", rating)}"
                val spannable = SpannableString(starText)
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#EAB308")),
                    0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tv.text = spannable                
                tv.visibility = View.VISIBLE
            } else tv.visibility = View.GONE
        }
        holder.statusView?.let { tv ->
            if (!statusIcon.isNullOrEmpty()) {
                // Unknown status keys map to null and hide the view. INVISIBLE keeps its layout
                // slot, unlike GONE.
                val (iconText, iconColor) = when (statusIcon) {
                    "watched" -> "\uf21e" to completedColor
                    "completed" -> "\uf21e" to completedColor
                    "uptodate" -> "\uf21e" to upToDateColor
                    "plantowatch" -> "\uf1a8" to plannedColor
                    "dropped" -> "\uf24b" to droppedColor
                    else -> null to 0
                }
                if (iconText != null) {
                    tv.text = iconText
                    tv.setTextColor(iconColor)
                    tv.visibility = View.VISIBLE
                } else {
                    tv.visibility = View.INVISIBLE
                }
            } else {
                tv.visibility = View.INVISIBLE
            }
            // Move badge below status
            holder.badgeView?.let { badgeLabel ->
                val lp = badgeLabel.layoutParams as FrameLayout.LayoutParams
                val statusSize = (28 * scale).toInt()
                val statusMargin = (8 * scale).toInt()
                // Keeps the badge below the status circle: at scale 1 the badge starts 8 + 28 + 4
                // = 40 px down when the status shows, and 8 px down otherwise. The badge's layout
                // params must be FrameLayout params for this cast.
                lp.topMargin = if (tv.visibility == View.VISIBLE) statusMargin + statusSize + (4 * scale).toInt() else statusMargin
                badgeLabel.layoutParams = lp
            }
        }
        holder.badgeView?.let { tv ->
            if (!badgeText.isNullOrEmpty()) {
                tv.text = badgeText
                // Color.parseColor throws on an unparseable string. That case falls back to the
                // same default color as an absent one.
                val bgColor = try { 
                    Color.parseColor(badgeColor ?: "#DC2626") 
                } catch (e: Exception) { 
                    Color.parseColor("#DC2626") 
                }
                tv.background = GradientDrawable().apply {
                    cornerRadius = 4 * scale
                    setColor(bgColor)
                }
                tv.visibility = View.VISIBLE
                
                // Manually position the badge at the top-right of its parent
                val lp = tv.layoutParams as FrameLayout.LayoutParams
                // Measure without width or height constraints
                tv.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                // The badge is measured and placed by hand so it shows at its new size in the
                // top-right corner at once. A parent that has not been laid out yet has width 0;
                // then this step is skipped and the TOP|END gravity places the badge on the next
                // layout. Example: a parent 188 px wide, right margin 8 and measured width 50 give
                // left 130 and right 180.
                val parentWidth = (tv.parent as? View)?.width ?: 0
                if (parentWidth > 0) {
                    val right = parentWidth - lp.rightMargin
                    // Clamped so a badge wider than the space starts at the left edge instead of
                    // at a negative x.
                    val left = kotlin.math.max(right - tv.measuredWidth, 0)
                    val top = lp.topMargin
                    val bottom = top + tv.measuredHeight
                    tv.layout(left, top, right, bottom)
                }
            } else {
                tv.visibility = View.GONE
            }
        }

        // Progress bar
        val track = holder.progressTrack
        val fill = holder.progressFill
        // A progress of 0 or less hides both bars, as does a variant without bar views.
        if (progress != null && progress > 0 && track != null && fill != null) {
            track.visibility = View.VISIBLE; fill.visibility = View.VISIBLE
            // A landscape card 350 px wide with a 6 px border gives a 338 px track. A progress of
            // 40 then fills 135 px.
            val trackWidth = cardWidth - borderWidth * 2
            // Episode items carry progress as a fraction, and the others as a percentage. No
            // clamping is applied here.
            val effProgress = if (variant == "episode") progress else progress / 100.0 // 0-100 → 0-1
            val fillWidth = (trackWidth * effProgress).toInt()
            val fillLp = fill.layoutParams as FrameLayout.LayoutParams
            // Setting the width in the layout params keeps the fill's size through later layout
            // passes. The layout calls below place both bars at once.
            fillLp.width = fillWidth
            val trackH = track.layoutParams.height
            // This is the bottom of the area inside the border: cardHeight minus the episode text
            // bar and both border insets. An episode card 400 px high with an 88 px bar, a 6 px
            // border and an 8 px track gives 300, so barTop is 292.
            val totalBottom = cardHeight - episodeBarHeight - borderWidth * 2
            val barTop = totalBottom - trackH
            fill.layout(0, barTop, fillWidth, barTop + trackH)
            track.layout(0, barTop, trackWidth, barTop + trackH)
        } else {
            track?.visibility = View.GONE; fill?.visibility = View.GONE
        }

        // Overview overlay
        holder.overviewView?.let { tv ->
            if (!overview.isNullOrEmpty()) { tv.text = overview; tv.visibility = View.VISIBLE }
            else tv.visibility = View.GONE
        }
        // Upcoming label
        val upcomingLabel = item["upcomingLabel"] as? String
        // Only episode cards have an upcoming view. On other cards the label is ignored.
        if (isUpcoming && !upcomingLabel.isNullOrEmpty()) {
            holder.upcomingView?.text = upcomingLabel; holder.upcomingView?.visibility = View.VISIBLE
        } else holder.upcomingView?.visibility = View.GONE
        // Dim upcoming items
        holder.glowView?.alpha = if (isUpcoming) 0.5f else 1f
    }

    /**
     * Any non-empty payload, such as "badge" from submitData, leads to a full bind. With a
     * payload, the default item animator reuses the same holder instead of cross-fading two.
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        // With no payload, the base class forwards to the two-argument onBindViewHolder.
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Turns a holder into the see-all tile. It drops the image and its Glide request and replaces
     * the frame background with a gradient that has no stroke. It also hides every overlay and
     * label, centers the label and draws a chevron. The "seeAll" tag tells the next regular bind
     * to undo these changes.
     */
    private fun bindSeeAllCard(holder: CardViewHolder, label: String) {
        // Clearing the URL tag makes the next regular bind with an image URL load it again.
        holder.posterImage.tag = null
        Glide.with(context).clear(holder.posterImage)
        holder.posterImage.setImageDrawable(null)
        val frame = holder.posterImage.parent?.parent as? FrameLayout
        val seeAllBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cardCornerRadius.toFloat()
            // The same gradient as the poster placeholder.
            colors = intArrayOf(Color.parseColor("#27272A"), Color.parseColor("#18181B"))
            orientation = GradientDrawable.Orientation.TL_BR
        }
        frame?.background = seeAllBg
        frame?.tag = "seeAll"
        holder.focusIcon?.alpha = 0f
        holder.loadingBar?.visibility = View.GONE
        holder.statusView?.visibility = View.GONE
        holder.topLabel?.visibility = View.GONE
        holder.ratingView?.visibility = View.GONE
        holder.badgeView?.visibility = View.GONE
        holder.progressTrack?.visibility = View.GONE
        holder.progressFill?.visibility = View.GONE
        holder.subtitleView?.visibility = View.GONE
        holder.upcomingView?.visibility = View.GONE
        holder.overlayView?.visibility = View.GONE
        // A circle holder that showed initials shows its poster again, which carries the chevron.
        holder.initialsView?.visibility = View.GONE
        holder.posterImage.visibility = View.VISIBLE
        holder.titleText.text = label
        holder.titleText.maxLines = 1
        holder.titleText.gravity = Gravity.CENTER
        holder.titleText.setTextColor(primaryTextColor)

        // Chevron arrow drawn into a square bitmap
        val size = (120 * scale).toInt()
        // A new bitmap on each bind. At scale 1 it is 120 px square with a 10 px stroke.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val chevronStroke = scale * 10f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#EAB308")
            style = Paint.Style.STROKE
            strokeWidth = chevronStroke
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val s = size.toFloat()
        // At scale 1 the points are (45.6, 26.4), (79.2, 60) and (45.6, 93.6): an open angle
        // pointing right, with round ends.
        val left = 0.38f * s
        val path = Path()
        path.moveTo(left, 0.22f * s)
        path.lineTo(0.66f * s, 0.5f * s)
        path.lineTo(left, s * 0.78f)
        canvas.drawPath(path, paint)
        holder.posterImage.setImageBitmap(bitmap)
        // CENTER draws the bitmap unscaled in the middle of the image area.
        holder.posterImage.scaleType = ImageView.ScaleType.CENTER
        holder.posterImage.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Returns the uppercased first letter of the first word, plus that of the last word when there
     * are two or more words. Middle words are skipped, so "a b c" gives "AC".
     */
    private fun getInitials(name: String): String {
        // Trimming and filtering drop the empty string that split returns for blank input. So "
        // " yields no words and an empty result.
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        val first = words.first().firstOrNull()?.uppercaseChar() ?: return ""
        if (words.size == 1) return first.toString()
        val last = words.last().firstOrNull()?.uppercaseChar() ?: return first.toString()
        return "$first$last"
    }

    // ══════════════════════════════════════════════════════════════
    // CIRCLE: circular poster, title + subtitle below
    // ══════════════════════════════════════════════════════════════
    private fun createCircleHolder(): CardViewHolder {
        // The circle is a cardWidth square at the top of the card. The rest of cardHeight below it
        // is left for the title column.
        val circleSize = cardWidth // circle diameter equals card width

        val rootCircle = FrameLayout(context)
        rootCircle.layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)

        // Outer container with border ring
        val borderFrame = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                circleSize,
                circleSize
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
            // With the radius at half the side, the rounded rectangle is a circular ring. Padding
            // by borderWidth keeps the mask inside the stroke.
            background = GradientDrawable().apply {
                cornerRadius = (circleSize / 2).toFloat()
                setStroke(borderWidth, defaultStrokeColor)
            }
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
        }

        val circleMask = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // The mask clips the poster and the initials to the oval from CircleOutlineProvider.
            // Its surface color shows while no image is drawn.
            clipToOutline = true
            outlineProvider = CircleOutlineProvider()
            setBackgroundColor(surfaceColor)
        }

        val poster = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        circleMask.addView(poster)

        // Initials fallback (hidden by default, shown when no image)
        val initials = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setTextColor(primaryTextColor)
            // The initials are sized from the diameter: a 200 px circle gives 72 px text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, circleSize * 0.36f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        circleMask.addView(initials)
        borderFrame.addView(circleMask)
        rootCircle.addView(borderFrame)

        // Title below circle
        val titleCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // The column is placed by margin, 8 px below the circle at scale 1, since the root
                // is a FrameLayout.
                topMargin = circleSize + (8 * scale).toInt()
                leftMargin = (4 * scale).toInt()
                rightMargin = (4 * scale).toInt()
            }
        }
        val title = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * scale)
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
        }
        titleCol.addView(title)

        val subtitle = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setTextColor(secondaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scale)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER; visibility = View.GONE
        }
        titleCol.addView(subtitle)
        rootCircle.addView(titleCol)

        rootCircle.isFocusable = true
        attachCircleListeners(rootCircle, borderFrame, poster)
        // initialsView is set only here, so initials apply only to circle cards.
        return CardViewHolder(rootCircle, poster, title, topLabel = null, ratingView = null, statusView = null, badgeView = null, subtitleView = subtitle, overlayView = null, focusIcon = null, progressTrack = null, progressFill = null, initialsView = initials)
    }

    /**
     * Sized in dp, not by scale, and used only by the episode layout. There its FrameLayout params
     * are replaced by row params, so the gravity and margins set here are dropped. It draws status
     * glyphs in the icon typeface on a translucent oval.
     */
    private fun createStatusIcon(): TextView {
        val density = context.resources.displayMetrics.density
        val margin = (8 * density).toInt()
        val size = (22 * density).toInt()
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = margin
                topMargin = margin
            }
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * density)
            setTypeface(this@MediaCardAdapter.typeface)
            includeFontPadding = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(badgeBackgroundColor)
            }
            setPadding(2, 2, 2, 2)
            visibility = View.INVISIBLE
        }
    }

    // ══════════════════════════════════════════════════════════════
    // EPISODE: thumbnail with overlays, title row and overview below
    // ══════════════════════════════════════════════════════════════
    private fun createEpisodeHolder(): CardViewHolder {
        // Episode sizes mix scale, for the corner and bar heights, with density, for the text bar,
        // icons and paddings. Some margins and paddings below are raw pixels.
        val imageCorner = (10 * scale).toInt()
        val density = context.resources.displayMetrics.density
        // A card 400 px high at density 2.0 leaves 400 - 88 = 312 px for the thumbnail.
        val imageH = cardHeight - episodeBarHeight

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)
        }

        // borderFrame: border color via background stroke
        val imageContainer = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, imageH)
            background = GradientDrawable().apply {
                cornerRadius = imageCorner.toFloat()
                setStroke(borderWidth, defaultStrokeColor)
                setColor(surfaceColor)
            }
        }
        // The inner clip radius follows the inside of the stroke: corner 10 and border 6 give 5
        // px. It is clamped at 0 for small corners.
        val clipRadius = (imageCorner - borderWidth + 1).coerceAtLeast(0).toFloat()
        val imgClip = FrameLayout(context).apply {
            // Margins inset the clip inside the stroke, because the container's own background
            // carries the border.
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { setMargins(borderWidth, borderWidth, borderWidth, borderWidth) }
            clipToOutline = true
            outlineProvider = CardOutlineProvider(clipRadius)
        }
        val poster = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        imgClip.addView(poster)

        // Duration band (bottom-left, 11sp)
        val durationTv = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = 12
                bottomMargin = 12
            }
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(14, 4, 14, 4)
            // The duration label uses raw pixel margins, padding and corner radius, not scaled or
            // density-based values.
            background = GradientDrawable().apply { cornerRadius = 6f; setColor(Color.argb(179, 0, 0, 0)) }
            visibility = View.GONE
        }
        imgClip.addView(durationTv)

        // Centered link icon
        val iconSize = (36 * density).toInt()
        // onBindViewHolder replaces this drawable on every bind with one sized from the icon's
        // layout width.
        val iconDrawable = createIconDrawable(18f * density, false)
        val linkIcon = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER }
            setImageDrawable(iconDrawable)
            alpha = 0f // Managed by focus listener
        }
        imgClip.addView(linkIcon)
        // Inline loading spinner
        val loadingSpinner = ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER }
            // Tinted white. It becomes visible while an item is loading, and the link icon is
            // hidden then.
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            alpha = 0f; visibility = View.GONE
        }
        imgClip.addView(loadingSpinner)
        // Progress bar — inside clip so outer corners align with border
        val progressBarH = (8 * scale).toInt().coerceAtLeast(6)
        val trackV = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, progressBarH).apply { gravity = Gravity.BOTTOM }
            setBackgroundColor(dividerColor)
            visibility = View.GONE
        }
        imgClip.addView(trackV)
        val fillV = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(0, progressBarH).apply { gravity = Gravity.BOTTOM or Gravity.START }
            setBackgroundColor(progressColor)
            visibility = View.GONE
        }
        imgClip.addView(fillV)

        // Release-date badge — bottom-right of thumbnail
        val releaseTv = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = 12; bottomMargin = 12
            }
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTypeface(null, Typeface.BOLD)
            setPadding(10, 3, 10, 3)
            background = GradientDrawable().apply { cornerRadius = 5f; setColor(Color.parseColor("#CC2563EB")) }
            visibility = View.GONE
        }
        imgClip.addView(releaseTv)

        imageContainer.addView(imgClip)
        root.addView(imageContainer)

        // Title row (single line, bold)
        val textPad = (4 * density).toInt()
        val textRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(textPad, (6 * density).toInt(), textPad, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        val title = TextView(context).apply {
            // Zero width with weight 1 gives the title all of the row except the status icon after
            // it.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(null, Typeface.BOLD)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        textRow.addView(title)

        // Status icon (watched checkmark etc.)
        val statusSize = (22 * density).toInt()
        val statusTv = createStatusIcon().apply {
            // Replaces the FrameLayout params from createStatusIcon with row params.
            layoutParams = LinearLayout.LayoutParams(statusSize, statusSize).apply { leftMargin = textPad }
        }
        textRow.addView(statusTv)
        root.addView(textRow)

        // Episode plot overview
        val overviewTv = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(textPad, (2 * density).toInt(), textPad, 0)
            setTextColor(secondaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            visibility = View.GONE
        }
        root.addView(overviewTv)

        root.isFocusable = true
        attachEpisodeListeners(root, imageContainer, linkIcon, loadingSpinner)
        // The overview line is passed as subtitleView, so it shows the item's subtitle key.
        // overviewView stays null, so the overview key is not shown on episode cards.
        return CardViewHolder(root, poster, title, topLabel = durationTv, ratingView = null, statusView = statusTv, badgeView = null, subtitleView = overviewTv, overlayView = null, focusIcon = linkIcon, progressTrack = trackV, progressFill = fillV, overviewView = null, upcomingView = releaseTv, glowView = imgClip, loadingBar = loadingSpinner)
    }

    /**
     * Stacks a stroked border frame around a rounded clip. The clip holds the backdrop, a bottom
     * scrim, the badge, the play icon, two text lines and the progress bars, so all of them follow
     * its corners.
     */
    private fun createLandscapeHolder(): CardViewHolder {
        val root = FrameLayout(context).apply { layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight) }

        // Border overlay — transparent inside, border stroke drawn around
        val borderFrame = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            background = GradientDrawable().apply { cornerRadius = cardCornerRadius.toFloat(); setStroke(borderWidth, defaultStrokeColor) }
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
        }

        // Card bg — filled surface color
        val cardBg = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Worked out at outline time: at scale 1 with a 6 px border, 16 - 6 + 1 = 11
                    // px.
                    val radius = (cardCornerRadius - borderWidth + 1).toFloat().coerceAtLeast(0f)
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            setBackgroundColor(surfaceColor)
        }

        // Backdrop image
        val backdrop = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        cardBg.addView(backdrop)

        // Bottom gradient scrim (60%)
        val scrim = View(context).apply {
            // Covers the lower 60% of the card, fading from transparent to scrimEndColor behind
            // the text lines.
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, (cardHeight * 0.60f).toInt()).apply { gravity = Gravity.BOTTOM }
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, scrimEndColor))
        }
        cardBg.addView(scrim)

        // Badge label (top-right)
        val badge = createBadgeLabel(isPoster = false)
        cardBg.addView(badge)

        // Center play icon (hidden by default, shown on focus)
        val iconSize = (64 * scale).toInt()
        // Captured here and used by the drawable below. The circle fills whatever bounds the
        // ImageView gives it.
        val triangleSize = 28 * scale
        val playIcon = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER }
            
            // Filled play triangle on a translucent circle
            val iconDrawable = object : Drawable() {
                private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badgeBackgroundColor }
                private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
                override fun draw(canvas: Canvas) {
                    val cx = bounds.exactCenterX()
                    val cy = bounds.exactCenterY()
                    val r = bounds.width() / 2f
                    canvas.drawCircle(cx, cy, r, circlePaint)
                    
                    val h = triangleSize
                    // The triangle runs from 0.35 h left of the center to 0.55 h right of it, so
                    // its centroid lies 0.05 h left of the center. At h = 28 it is 28 px tall and
                    // 25.2 px wide.
                    val tright = cx + h * 0.55f
                    val tleft = cx - h * 0.35f
                    val ttop = cy - h * 0.50f
                    val tbot = cy + h * 0.50f
                    val path = Path()
                    path.moveTo(tleft, ttop)
                    path.lineTo(tright, cy)
                    path.lineTo(tleft, tbot)
                    path.close()
                    canvas.drawPath(path, trianglePaint)
                }
                // Empty overrides: fading is done through the ImageView's alpha, not the
                // drawable's.
                override fun setAlpha(alpha: Int) {}
                override fun setColorFilter(colorFilter: ColorFilter?) {}
                override fun getOpacity() = PixelFormat.TRANSLUCENT
            }
            setImageDrawable(iconDrawable)
            alpha = 0f // Managed by focus listener
        }
        cardBg.addView(playIcon)

        // Title + subtitle + progress bar grouped at very bottom
        val textMargin = (8 * scale).toInt()
        // At least 4 px tall.
        val progressH = (8 * scale).toInt().coerceAtLeast(4)
        val titleSp = 22f
        val subtitleSp = 18f
        val title = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                leftMargin = textMargin
                rightMargin = textMargin
                // Stacks the title above the subtitle and the bars. At scale 1 the title sits 22 +
                // 16 + 8 = 46 px above the bottom, and the subtitle 8 + 8 = 16 px.
                bottomMargin = (titleSp * scale).toInt() + textMargin * 2 + progressH
            }
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSp * scale)
            setTypeface(null, Typeface.NORMAL)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(4f, 0f, 1f, Color.parseColor("#CC000000"))
        }
        cardBg.addView(title)

        val subtitle = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                leftMargin = textMargin
                rightMargin = textMargin
                bottomMargin = textMargin + progressH
            }
            setTextColor(secondaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSp * scale)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(4f, 0f, 1f, Color.parseColor("#CC000000"))
        }
        cardBg.addView(subtitle)

        // Progress bar — bottom edge, under text
        val track = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, progressH).apply { gravity = Gravity.BOTTOM }
            setBackgroundColor(dividerColor)
            visibility = View.GONE
        }
        cardBg.addView(track)
        val fill = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(0, progressH).apply { gravity = Gravity.BOTTOM or Gravity.START }
            setBackgroundColor(progressColor)
            visibility = View.GONE
        }
        cardBg.addView(fill)

        borderFrame.addView(cardBg)
        root.addView(borderFrame)

        root.isFocusable = true
        attachLandscapeListeners(root, borderFrame, playIcon, backdrop)
        // Positional arguments: there is no top label, rating or status view. The scrim is the
        // overlay that see-all cards hide, and the play icon is the focus icon.
        return CardViewHolder(root, backdrop, title, null, null, null, badge, subtitle, scrim, playIcon, track, fill)
    }

    /**
     * Returns a new drawable on each call. width is the glyph height, not the drawable's bounds.
     */
    private fun createIconDrawable(width: Float, hasSource: Boolean): Drawable {
        return IconDrawable(hasSource, this, width)
    }

    /**
     * The focus icon of episode cards: a translucent circle filling the bounds with a glyph
     * [width] tall, a play triangle when the item has a linked source and a chain link when it
     * has none yet.
     */
    private class IconDrawable(
        private val hasSource: Boolean,
        private val adapter: MediaCardAdapter,
        private val width: Float,
    ) : Drawable() {
        /**
         * Reads the adapter's private color through the held reference.
         */
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = adapter.badgeBackgroundColor }
        private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = if (hasSource) Paint.Style.FILL else Paint.Style.STROKE
            // Only the stroked link glyph uses this width. The triangle is filled.
            strokeWidth = width * 0.12f
        }

        override fun draw(canvas: Canvas) {
            val cx = bounds.exactCenterX()
            val cy = bounds.exactCenterY()
            canvas.drawCircle(cx, cy, bounds.width() / 2f, circlePaint)
            val h = width
            if (hasSource) {
                // Same triangle as the landscape play icon.
                val path = Path()
                path.moveTo(cx - h * 0.35f, cy - h * 0.5f)
                path.lineTo(cx + h * 0.55f, cy)
                path.lineTo(cx - h * 0.35f, cy + h * 0.5f)
                path.close()
                canvas.drawPath(path, glyphPaint)
            } else {
                // Two overlapping rounded links on the diagonal.
                canvas.save()
                // Rotating -45 degrees about the center lays the two links on a diagonal. restore
                // undoes the rotation.
                canvas.rotate(-45f, cx, cy)
                val r = h * 0.18f
                // At h = 20 each rectangle is 12 px by 8 px with a 3.6 px corner radius, and the
                // two overlap by 4 px around the center.
                canvas.drawRoundRect(RectF(cx - h * 0.5f, cy - h * 0.2f, cx + h * 0.1f, cy + h * 0.2f), r, r, glyphPaint)
                canvas.drawRoundRect(RectF(cx - h * 0.1f, cy - h * 0.2f, cx + h * 0.5f, cy + h * 0.2f), r, r, glyphPaint)
                canvas.restore()
            }
        }

        // Visibility is driven by the ImageView's alpha, as for the landscape icon.
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Listens to one poster request. A failed load is logged with the card it was for, and Glide
     * then shows the request's error drawable.
     */
    private class PosterLoadListener(
        private val position: Int,
        private val title: String?,
        private val imageUrl: String,
    ) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            Log.w("MediaCardAdapter", "poster $position ($title) failed: $imageUrl", e)
            // Returning false lets Glide go on to show the error drawable on the target.
            return false
        }

        /**
         * Returning false lets Glide set the loaded drawable on the view as usual.
         */
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean) = false
    }

    /**
     * Returns a fresh drawable on each call. It fills its bounds with the gradient, which is why
     * it reports OPAQUE. It then draws an outlined frame, mountains and a sun, all sized from the
     * shorter side.
     */
    private fun createPosterPlaceholder(): Drawable {
        return object : Drawable() {
            private val gradient = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                colors = intArrayOf(
                    Color.parseColor("#27272A"),
                    Color.parseColor("#18181B")
                )
                orientation = GradientDrawable.Orientation.TL_BR
            }
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#3F3F46")
                style = Paint.Style.STROKE
                strokeWidth = scale * 4f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }

            override fun draw(canvas: Canvas) {
                gradient.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                gradient.draw(canvas)

                val cx = bounds.exactCenterX()
                val cy = bounds.exactCenterY()
                // Bounds of 200 by 300 give s = 56, so the frame is 112 px wide and about 146 px
                // tall around the center.
                val s = kotlin.math.min(bounds.width(), bounds.height()) * 0.28f

                // frame
                val pad = s * 1.0f
                canvas.drawRoundRect(RectF(cx - pad, cy - s * 1.3f, cx + pad, cy + s * 1.3f), scale * 8f, scale * 8f, paint)

                // mountains
                val baseY = cy + s * 0.6f
                val mountain = Path().apply {
                    moveTo(cx - s * 0.6f, baseY)
                    lineTo(cx - s * 0.15f, cy + s * 0.05f)
                    lineTo(cx, baseY * 0.92f)
                    lineTo(cx + s * 0.6f, baseY)
                }
                canvas.drawPath(mountain, paint)

                // sun
                canvas.drawCircle(cx + s * 0.45f, cy - s * 0.4f, s * 0.15f, paint)
            }

            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
            override fun getOpacity() = PixelFormat.OPAQUE
        }
    }

    /**
     * The image area is cardHeight minus the text strip: at cardWidth 200 (scale 1) and cardHeight
     * 368, it is 368 - 68 = 300 px. The labels, status and badge sit inside the clip, so they
     * follow its corners.
     */
    private fun createPosterHolder(): CardViewHolder {
        val imageH = cardHeight - textAreaHeight

        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)
        }

        // Image + border wrapper
        // Outer frame: border color as background stroke
        val borderFrame = FrameLayout(context).apply {
            // A fixed size rather than MATCH_PARENT, so the text layout with BOTTOM gravity fills
            // the strip under it.
            layoutParams = FrameLayout.LayoutParams(cardWidth, imageH)
            background = GradientDrawable().apply { cornerRadius = cardCornerRadius.toFloat(); setStroke(borderWidth, defaultStrokeColor) }
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
        }
        // Inner mask: clips all corners (image, labels, etc.) to rounded inner edge
        val imgClip = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val radius = (cardCornerRadius - borderWidth + 1).toFloat().coerceAtLeast(0f)
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            setBackgroundColor(surfaceColor)
        }

        // Poster image fills entire mask
        val poster = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        imgClip.addView(poster)
        // Top-left label
        val topLeftLabel = createTopLeftLabel()
        imgClip.addView(topLeftLabel)
        // Second label (below topLeftLabel)
        val secondLabel = createUpcomingLabel()
        imgClip.addView(secondLabel)
        // Status icon (top-right circle)
        val status = createCircleIcon()
        imgClip.addView(status)
        // Badge label (below status)
        val badge = createBadgeLabel(true)
        imgClip.addView(badge)
        borderFrame.addView(imgClip)
        root.addView(borderFrame)

        var titleText: TextView? = null
        var overviewText: TextView? = null
        // Text area below image
        if (!lightPoster) {
            val pad = (4 * scale).toInt()
            val textLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, textAreaHeight).apply { gravity = Gravity.BOTTOM }
                setPadding(pad, (8 * scale).toInt(), pad, 0)
            }
            titleText = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                setTextColor(primaryTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale)
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }
            textLayout.addView(titleText)
            overviewText = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                setTextColor(secondaryTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * scale)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                visibility = View.GONE
            }
            textLayout.addView(overviewText)
            root.addView(textLayout)
        }

        root.isFocusable = true
        // Poster cards share the circle listener: ring color, card scale and a poster zoom, with
        // no focus icon.
        attachCircleListeners(root, borderFrame, poster)
        return CardViewHolder(root, poster, titleText ?: TextView(context), topLabel = topLeftLabel, ratingView = secondLabel, statusView = status, badgeView = badge, subtitleView = overviewText, overlayView = null, focusIcon = null, progressTrack = null, progressFill = null)
    }

    /**
     * Used only by the poster layout, where onBindViewHolder fills it from the rating key. It
     * starts GONE until a positive rating arrives.
     */
    private fun createUpcomingLabel(): TextView {
        val s = scale
        val margin = (10 * s).toInt()
        val padH = (8 * s).toInt()
        val padV = (3 * s).toInt()
        // Estimates the first label's height from its 18 * scale text and 4 * scale vertical
        // padding. At scale 1 that is 26 px, so this label starts at 10 + 26 + 8 = 44 px.
        val labelH = (18 * s + 4 * s * 2).toInt() // approximate height of the label above
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = margin
                topMargin = margin + labelH + (8 * s).toInt()
            }
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * s)
            setTypeface(null, Typeface.BOLD)
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply {
                cornerRadius = 6 * s
                setColor(badgeBackgroundColor)
            }
            visibility = View.GONE
        }
    }

    /**
     * Shared by the landscape and poster layouts; only the top offset differs. Its background is
     * set on each bind from the item's badge color.
     */
    private fun createBadgeLabel(isPoster: Boolean): TextView {
        val s = scale
        val margin = (8 * s).toInt()
        val padH = (6 * s).toInt()
        val padV = (2 * s).toInt()
        val statusSize = (28 * s).toInt()
        val spacing = (4 * s).toInt()
        // At scale 1 a poster badge starts at 28 + 8 + 4 = 40 px. onBindViewHolder recomputes this
        // margin whenever the card has a status view.
        val badgeTop = if (isPoster) {
            statusSize + margin + spacing  // Below status icon
        } else {
            margin
        }
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = margin
                topMargin = badgeTop
            }
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * s)
            setTypeface(null, Typeface.BOLD)
            setPadding(padH, padV, padH, padV)
            visibility = View.GONE
        }
    }

    private fun createCircleIcon(): TextView {
        val s = scale
        val margin = (8 * s).toInt()
        // 36 px at scale 1, with the glyph in the icon typeface on a translucent oval. It starts
        // INVISIBLE, so the slot is kept.
        val sizePx = (36 * s).toInt()
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = margin
                topMargin = margin
            }
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * s)
            setTypeface(this@MediaCardAdapter.typeface)
            includeFontPadding = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(badgeBackgroundColor)
            }
            setPadding(2, 2, 2, 2)
            visibility = View.INVISIBLE
        }
    }

    /**
     * The poster's top-left label, filled from the year key. It starts GONE.
     */
    private fun createTopLeftLabel(): TextView {
        val s = scale
        val margin = (10 * s).toInt()
        val padH = (8 * s).toInt()
        val padV = (4 * s).toInt()
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = margin
                topMargin = margin
            }
            setTextColor(primaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * s)
            setTypeface(null, Typeface.BOLD)
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply {
                cornerRadius = 6 * s
                setColor(badgeBackgroundColor)
            }
            visibility = View.GONE
        }
    }

    /**
     * Focus handling for circle and poster cards. The position is looked up when the event fires,
     * because the holder may have moved. Gaining focus records the item's id for later binds and
     * calls onItemFocused; losing focus calls onItemBlurred. Then the ring color changes, the card
     * scales to 1.05 over 200 ms and the poster zooms to 1.08 inside its clip.
     */
    private fun attachCircleListeners(card: View, frame: View, poster: ImageView?) {
        card.setOnFocusChangeListener { _, isFocused ->
            val pos = findAdapterPosition(card)
            if (isFocused && pos != RecyclerView.NO_POSITION) {
                // Guards against a listener firing after the list shrank. Items without an id
                // still report focus but leave focusedId unchanged.
                val id = if (pos < items.size) items[pos]["id"] as? String else null
                if (id != null) focusedId = id
                onItemFocused(pos)
            }
            if (!isFocused && pos != RecyclerView.NO_POSITION) onItemBlurred(pos)
            (frame.background as? GradientDrawable)?.setStroke(borderWidth, if (isFocused) focusStrokeColor else defaultStrokeColor)
            val s = if (isFocused) 1.05f else 1f
            // Stops any running animation before the new one starts from the current scale.
            card.animate().cancel()
            card.animate().scaleX(s).scaleY(s).setDuration(200).start()
            if (poster != null) {
                val posterScale = if (isFocused) 1.08f else 1f
                poster.animate().cancel()
                poster.animate().scaleX(posterScale).scaleY(posterScale).setDuration(200).start()
            }
        }
        // Clicks resolve the position the same way, and nothing fires for a detached card.
        card.setOnClickListener {
            val pos = findAdapterPosition(it)
            if (pos != RecyclerView.NO_POSITION) onItemClicked(pos)
        }
        card.setOnLongClickListener {
            val pos = findAdapterPosition(it)
            if (pos != RecyclerView.NO_POSITION) onItemLongClicked(pos)
            // Returns true even when no position was found. The long press is always consumed, so
            // no click follows it.
            true
        }
    }

    /**
     * Works like the circle listener, but also shows the play icon on focus when overlays are
     * enabled.
     */
    private fun attachLandscapeListeners(card: View, frame: View, iconView: View, poster: ImageView?) {
        card.setOnFocusChangeListener { _, isFocused ->
            val position = findAdapterPosition(card)
            if (isFocused && position != RecyclerView.NO_POSITION) {
                val id = if (position < items.size) items[position]["id"] as? String else null
                if (id != null) {
                    focusedId = id
                }
                onItemFocused(position)
            }
            if (!isFocused && position != RecyclerView.NO_POSITION) onItemBlurred(position)
            (frame.background as? GradientDrawable)?.setStroke(
                borderWidth,
                if (isFocused) focusStrokeColor else defaultStrokeColor
            )
            
            // Show play icon on focus
            iconView.alpha = if (isFocused && focusOverlayEnabled) 1f else 0f
            
            val targetScale = if (isFocused) 1.05f else 1f
            card.animate().cancel()
            card.animate().scaleX(targetScale).scaleY(targetScale).setDuration(200).start()
            
            // Also animate poster image scaling independently
            if (poster != null) {
                val posterTargetScale = if (isFocused) 1.08f else 1f
                poster.animate().cancel()
                poster.animate().scaleX(posterTargetScale).scaleY(posterTargetScale).setDuration(200).start()
            }
        }

        // Runs once after creation. If the card already holds focus when this runs, the play icon
        // is shown.
        card.post {
            if (card.hasFocus() && focusOverlayEnabled) {
                iconView.alpha = 1f
            }
        }

        card.setOnClickListener {
            val position = findAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) {
                onItemClicked(position)
            }
        }
        card.setOnLongClickListener {
            val position = findAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) {
                onItemLongClicked(position)
            }
            true
        }
    }

    /**
     * Episode focus does the same bookkeeping, with a smaller 1.03 scale and no poster zoom. The
     * link icon stays hidden while the loading spinner is visible.
     */
    private fun attachEpisodeListeners(card: View, frame: View, overlayView: View?, loadingBar: ProgressBar?) {
        card.setOnFocusChangeListener { _, isFocused ->
            val position = findAdapterPosition(card)
            if (isFocused && position != RecyclerView.NO_POSITION) {
                val id = if (position < items.size) items[position]["id"] as? String else null
                if (id != null) {
                    focusedId = id
                }
                onItemFocused(position)
            }
            if (!isFocused && position != RecyclerView.NO_POSITION) onItemBlurred(position)
            (frame.background as? GradientDrawable)?.setStroke(
                borderWidth,
                if (isFocused) focusStrokeColor else defaultStrokeColor
            )
            // Reads the spinner's visibility, which onBindViewHolder sets from isLoading.
            val isLoading = loadingBar?.visibility == View.VISIBLE
            overlayView?.alpha = if (isFocused && focusOverlayEnabled && !isLoading) 1f else 0f
            // Smooth scale on focus
            val targetScale = if (isFocused) 1.03f else 1f
            card.animate().cancel()
            card.animate().scaleX(targetScale).scaleY(targetScale).setDuration(200).start()
        }

        // Runs once after creation, like the landscape check, but never shows the icon while a
        // later focus change would hide it for loading.
        card.post {
            if (card.hasFocus() && focusOverlayEnabled && overlayView != null) {
                overlayView.alpha = 1f
            }
        }

        card.setOnClickListener {
            val position = findAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) {
                onItemClicked(position)
            }
        }
        card.setOnLongClickListener {
            val position = findAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) {
                onItemLongClicked(position)
            }
            true
        }
    }

    /**
     * Applies to rings drawn by later binds and focus changes. Rings already drawn keep their
     * color until then.
     */
    fun setFocusStrokeColor(color: Int) {
        focusStrokeColor = color
    }

    /**
     * submitData needs it to find the focused child and bound holders.
     */
    fun setRecyclerView(view: RecyclerView?) {
        recyclerView = view
    }

    /**
     * Read on focus changes and binds, so visible cards update at their next one.
     */
    fun setFocusOverlayEnabled(enabled: Boolean) {
        focusOverlayEnabled = enabled
    }
}

/** Circle poster clipping */
private class CircleOutlineProvider : ViewOutlineProvider() {
    /**
     * In the square circle mask, the oval is a circle.
     */
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}

/** Rounded-rect clipping with a fixed corner radius */
private class CardOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    /**
     * Clamped so a negative radius from a thick border is never passed to setRoundRect.
     */
    override fun getOutline(view: View, outline: Outline) {
        val clampedRadius = radius.coerceAtLeast(0f)
        
        outline.setRoundRect(0, 0, view.width, view.height, clampedRadius)
    }
}
