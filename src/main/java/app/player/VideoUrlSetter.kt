/*
 * Forwards the non-null URL unchanged to the view's setVideoUrl each call.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object VideoUrlSetter : Function2<WakoPlayerView, String, Unit> {
    override fun invoke(view: WakoPlayerView, url: String) {
        view.setVideoUrl(url)
    }
}
