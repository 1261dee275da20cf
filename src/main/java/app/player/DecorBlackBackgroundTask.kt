/*
 * Runs as a Runnable to store the decor view's current background in the module, paint the decor
 * black and hide its bars, then post a DelayedDecorRestoreTask 150 ms later to reapply the status
 * bar hidden state.
 */
package app.player

import android.app.Activity
import android.graphics.Color

internal class DecorBlackBackgroundTask(
    private val activity: Activity,
    private val module: WakoPlayerModule,
) : Runnable {
    override fun run() {
        // Remember the current background so it can be restored later
        activity.window?.decorView?.let { decor ->
            WakoPlayerModule.setSavedBackground(module, decor.background)
            decor.setBackgroundColor(Color.BLACK)
        }

        WakoPlayerModule.hideBarsOn(module, activity.window?.decorView)
        activity.window?.decorView?.postDelayed(
            DelayedDecorRestoreTask(module),
            150L,
        )
    }
}
