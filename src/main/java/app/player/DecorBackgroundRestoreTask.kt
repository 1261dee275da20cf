/*
 * Runs as a Runnable to put back the decor view background the module saved, or a transparent one
 * if none was saved, then clears the saved copy and shows all bars.
 */
package app.player

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

internal class DecorBackgroundRestoreTask(
    private val activity: Activity,
    private val module: WakoPlayerModule,
) : Runnable {
    override fun run() {
        // Put back the background saved before it was blacked out
        activity.window?.decorView?.let {
            it.background = WakoPlayerModule.getSavedBackground(module)
                ?: ColorDrawable(Color.TRANSPARENT)
        }
        // Cleared so a later restore with nothing saved falls back to transparent.
        WakoPlayerModule.setSavedBackground(module, null)

        WakoPlayerModule.showAllBars(module)
    }
}
