/*
 * Forwards the non-null title unchanged to the view's setVideoTitle each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object VideoTitleSetter : Function2<WakoPlayerView, String, Unit> {
    override fun invoke(view: WakoPlayerView, title: String) {
        view.setVideoTitle(title)
    }
}
