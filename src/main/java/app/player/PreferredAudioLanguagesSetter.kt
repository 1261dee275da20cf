/*
 * Passes the preferred audio languages to the view, with null replaced by an empty list.
 */
package app.player

import app.syvoro.wakoplayer.WakoPlayerView

internal object PreferredAudioLanguagesSetter :
    Function2<WakoPlayerView, List<String>?, Unit> {
    override fun invoke(view: WakoPlayerView, value: List<String>?) {
        view.setPreferredAudioLanguages(value ?: emptyList())
    }
}
