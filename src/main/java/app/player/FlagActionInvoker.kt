/*
 * Casts the first argument to Boolean, toggles PerfTrace, and resets it only when enabling.
 */
package app.player

internal object FlagActionInvoker : Function1<Array<Any?>, Unit> {
    override fun invoke(args: Array<Any?>) {
        val enabled = args[0] as Boolean
        PerfTrace.setEnabled(enabled)
        if (enabled) PerfTrace.reset()
    }
}
