/*
 * Function object that forwards a string accentColor prop value unchanged to the view's
 * setAccentColor, so it can be registered as a prop setter.
 */
package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

internal object AccentColorSetter : (WakoTvProgressBarView, String) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: String) {
        view.setAccentColor(value)
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: String) {
        return setValue(view, value)
    }
}
