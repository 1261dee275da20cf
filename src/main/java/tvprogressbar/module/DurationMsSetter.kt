/*
 * Function object that forwards an integer durationMs prop value straight to the progress bar
 * view, with no range check here.
 */
package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

internal object DurationMsSetter : (WakoTvProgressBarView, Int) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: Int) {
        view.setDurationMs(value)
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: Int) {
        return setValue(view, value)
    }
}
