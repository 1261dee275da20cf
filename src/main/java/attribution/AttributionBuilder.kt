/*
 * Builds an Attributions.AttributionInfo in one static call from a view rectangle, a label, a
 * touch point, a payload, an enabled flag, a Uri and several attribution maps.
 */
package attribution

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import attribution.model.Attributions

object AttributionBuilder {

    /**
     * Creates a new AttributionInfo and copies each argument onto it; the maps are assigned as
     * given, and a null rect or point leaves width and height, or x and y, untouched.
     */
    @JvmStatic
    fun buildAttribution(
        componentAttribution: Map<*, *>,
        shortcutAttribution: Map<*, *>,
        mainAttribution: Map<*, *>?,
        defaultAttribution: Map<*, *>?,
        rect: Rect?,
        label: String?,
        point: PointF?,
        extraAttribution: Map<*, *>?,
        data: Any?,
        enabled: Boolean,
        uri: Uri?
    ): Attributions.AttributionInfo {
        return Attributions.AttributionInfo().apply {
            // Only the rectangle's size is kept, not its position: Rect(10, 20, 110, 70) gives
            // width 100 and height 50.
            if (rect != null) {
                width = rect.width()
                height = rect.height()
            }
            this.label = label
            if (point != null) {
                x = point.x
                y = point.y
            }
            this.data = data
            this.enabled = enabled
            this.uri = uri
            this.mainAttribution = mainAttribution
            this.extraAttribution = extraAttribution
            this.shortcutAttribution = shortcutAttribution
            this.componentAttribution = componentAttribution
            this.defaultAttribution = defaultAttribution
        }
    }
}
