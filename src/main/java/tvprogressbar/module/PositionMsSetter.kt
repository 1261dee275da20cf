/*
 * Function object that forwards an integer positionMs prop value straight to the progress bar
 * view, with no range check here.
 */
package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

internal object PositionMsSetter : (WakoTvProgressBarView, Int) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: Int) {
        view.setPositionMs(value)
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: Int) {
        return setValue(view, value)
    }
}
