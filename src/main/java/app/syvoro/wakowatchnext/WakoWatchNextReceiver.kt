/*
 * Logs the action of each broadcast and then calls WatchNextChannelCleaner.clearAll. The action is
 * not checked, so any delivered intent triggers the clear.
 */
package app.syvoro.wakowatchnext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.watchnext.WatchNextChannelCleaner

class WakoWatchNextReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("WakoWatchNext", "Receiver: ${intent.action}")
        WatchNextChannelCleaner.clearAll(context)
    }
}
