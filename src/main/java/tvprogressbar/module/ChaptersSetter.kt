/*
 * Forwards chapter times to the view, replacing a null array with an empty one so setChapters
 * never receives null.
 */
package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView

internal object ChaptersSetter : (WakoTvProgressBarView, IntArray?) -> Unit {
    public fun setValue(view: WakoTvProgressBarView, value: IntArray?) {
        view.setChapters(value ?: IntArray(0))
    }
    public override operator fun invoke(view: WakoTvProgressBarView, value: IntArray?) {
        return setValue(view, value)
    }
}
