/*
 * Registers the progress bar as an Expo native view named WakoTvProgressBar, binding each JS prop
 * to its setter object and declaring the events the view may emit. A separate async function lets
 * JS move focus to a mounted bar by its view tag.
 */
package tvprogressbar.module

import app.syvoro.tvprogressbar.WakoTvProgressBarView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

public class WakoTvProgressBarModule : Module() {
    public override fun definition(): ModuleDefinitionData {
        return ModuleDefinition {
            Name("WakoTvProgressBar")

            // Looks up the progress bar by its view tag and moves focus to it
            AsyncFunction("requestFocus") { ref: Int ->
                val view = appContext.findView<WakoTvProgressBarView>(ref)
                // If no view matches the tag, the call does nothing and completes without an
                // error.
                view?.requestBarFocus()
            }

            View(WakoTvProgressBarView::class) {
                Events("onValueChange", "onSeekStart", "onSeekComplete", "onFocusChange", "onPress")

                Prop("durationMs", DurationMsSetter)
                Prop("positionMs", PositionMsSetter)
                Prop("bufferedMs", BufferedMsSetter)
                Prop("stepMs", StepMsSetter)
                Prop("accentColor", AccentColorSetter)
                Prop("chapterTimesMs", ChaptersSetter)
            }
        }
    }
}
