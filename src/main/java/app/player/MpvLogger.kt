/*
 * Relays mpv log messages to Android's log under the tag mpv/<prefix>, at a priority derived from
 * mpv's numeric level.
 */
package app.player

import android.util.Log
import `is`.xyz.mpv.MPVLib

class MpvLogger internal constructor() : MPVLib.LogObserver {
    override fun logMessage(prefix: String, level: Int, text: String) {
        val msg = text.trimEnd()
        if (msg.isEmpty()) return
        val tag = "mpv/$prefix"
        // Thresholds follow mpv's numeric log levels (error, warn, info, verbose).
        when {
            // The first matching bound wins, so level 35 logs as info and anything above 50 logs
            // as verbose.
            level <= 20 -> Log.e(tag, msg)
            level <= 30 -> Log.w(tag, msg)
            level <= 40 -> Log.i(tag, msg)
            level <= 50 -> Log.d(tag, msg)
            else -> Log.v(tag, msg)
        }
    }
}
