/*
 * Runs as a Runnable to show or hide the status bars on each view the module reports as attached,
 * through that view's WindowInsetsController, with the hidden flag picking which.
 */
package app.player

import android.app.Activity
import android.os.Build
import android.view.WindowInsets

internal class StatusBarVisibilityTask(
    private val module: WakoPlayerModule,
    private val activity: Activity,
    private val hidden: Boolean,
) : Runnable {

    override fun run() {
        // Falls back to the activity's decor view alone when the module reports no attached views,
        // and to an empty list when the activity has no window.
        val views = WakoPlayerModule.getAttachedViews(module)
            ?: listOf(activity.window?.decorView).filterNotNull()
        // Status bars are only toggled through the insets controller on API 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.forEach { view ->
                view.windowInsetsController?.let { controller ->
                    if (hidden) {
                        controller.hide(WindowInsets.Type.statusBars())
                    } else {
                        controller.show(WindowInsets.Type.statusBars())
                    }
                }
            }
        }
    }
}
