package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

/**
 * Hands stepMs on as given; the view raises anything under 100 ms (zero and negative too) to 100.
 */
internal object StepMsSetter : (WakoTvProgressBarView, Int) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: Int) {
        view.setStepMs(value)
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: Int) {
        return setValue(view, value)
    }
}
