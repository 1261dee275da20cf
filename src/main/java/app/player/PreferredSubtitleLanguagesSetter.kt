/*
 * Passes the preferred subtitle languages to the view, with null replaced by an empty list.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object PreferredSubtitleLanguagesSetter :
    Function2<WakoPlayerView, List<String>?, Unit> {
    override fun invoke(view: WakoPlayerView, value: List<String>?) {
        view.setPreferredSubtitleLanguages(value ?: emptyList())
    }
}
