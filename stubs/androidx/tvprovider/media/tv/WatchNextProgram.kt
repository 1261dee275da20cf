// Stand-in for androidx.tvprovider (not served by any registry here): a watch-next program and its
// builder, under the minified names the app calls. Only the setters WatchNextHelper uses; each
// writes the framework's column (android.media.tv.TvContract.WatchNextPrograms).
package b2

import android.content.ContentValues
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri

class e_2 private constructor(private val values: ContentValues) {
  /** The row as the TV provider takes it. */
  fun b(): ContentValues = ContentValues(values)

  class a_2 {
    private val values = ContentValues()

    fun s(watchNextType: Int) = apply { values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType) }
    fun p(type: Int) = apply { values.put(WatchNextPrograms.COLUMN_TYPE, type) }
    fun h(title: String) = apply { values.put(WatchNextPrograms.COLUMN_TITLE, title) }
    fun e(posterArtUri: Uri) = apply { values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, posterArtUri.toString()) }
    fun n(aspectRatio: Int) = apply { values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspectRatio) }
    fun k(intentUri: Uri) = apply { values.put(WatchNextPrograms.COLUMN_INTENT_URI, intentUri.toString()) }
    fun l(internalProviderId: String) = apply { values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId) }
    fun r(millis: Long) = apply { values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis) }
    fun d(episodeTitle: String) = apply { values.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, episodeTitle) }
    // The contract keeps season and episode numbers as display strings.
    fun f(seasonNumber: Int) = apply { values.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, seasonNumber.toString()) }
    fun b(episodeNumber: Int) = apply { values.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, episodeNumber.toString()) }
    fun a(description: String) = apply { values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description) }
    fun i(durationMillis: Int) = apply { values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMillis) }
    fun m(positionMillis: Int) = apply { values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis) }
    fun o(releaseDate: String) = apply { values.put(WatchNextPrograms.COLUMN_RELEASE_DATE, releaseDate) }
    fun j(genres: String) = apply { values.put(WatchNextPrograms.COLUMN_CANONICAL_GENRE, genres) }

    fun q(): e_2 = e_2(ContentValues(values))
  }
}
