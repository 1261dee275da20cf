/*
 * Logs timing checkpoints, only while enabled, each stamped with the milliseconds since the first
 * checkpoint after the last reset. Any extras map is rendered as JSON-like text after the label.
 */
package app.player

import android.os.SystemClock
import android.util.Log

object PerfTrace {
    private const val TAG = "wako-perf"

    private var enabled = false
    /**
     * Zero means there is no baseline yet, so the next enabled log call sets it.
     */
    private var startMillis = 0L

    @JvmStatic
    fun setEnabled(on: Boolean) {
        enabled = on
    }

    @JvmStatic
    fun reset() {
        startMillis = 0L
    }

    @JvmStatic
    fun log(scope: String, label: String) = logWithExtras(scope, label, null)

    @JvmStatic
    fun logWithExtras(
        scope: String,
        label: String,
        extras: Map<String, Any?>?,
    ) {
        if (!enabled) return
        val now = SystemClock.uptimeMillis()
        // Calls at uptime 1000 and 1250 print T+0ms and T+250ms, and uptime does not move when the
        // wall clock is changed.
        if (startMillis == 0L) startMillis = now
        val delta = now - startMillis
        val extrasStr = if (extras != null) " ${extras.toJson()}" else ""
        Log.i(TAG, "T+${delta}ms [$scope] $label$extrasStr")
    }

    private fun Map<String, Any?>.toJson(): String {
        val sb = StringBuilder("{")
        var first = true
        for ((k, v) in this) {
            if (!first) sb.append(",")
            first = false
            sb.append("\"").append(k).append("\":")
            // Null, numbers and booleans are written bare, while other values become quoted
            // strings with their inner double quotes escaped.
            when (v) {
                null -> sb.append("null")
                is Number, is Boolean -> sb.append(v)
                else -> sb.append("\"").append(v.toString().replace("\"", "\\\"")).append("\"")
            }
        }
        sb.append("}")
        return sb.toString()
    }
}
