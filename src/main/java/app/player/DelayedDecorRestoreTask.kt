/*
 * Reapplies the module's status bar hidden state each time it runs.
 */
package app.player

internal class DelayedDecorRestoreTask(
    private val module: WakoPlayerModule,
) : Runnable {
    override fun run() {
        WakoPlayerModule.applyStatusBarHiddenState(module)
    }
}
