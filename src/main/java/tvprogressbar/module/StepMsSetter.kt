package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

/**
 * Applies stepMs as given; zero or negative values pass through.
 */
internal object StepMsSetter : (WakoTvProgressBarView, Int) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: Int) {
        view.stepMs = value
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: Int) {
        return setValue(view, value)
    }
}
