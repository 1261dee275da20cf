// Stand-in for androidx.tvprovider (not served by any registry here): a watch-next program and its
// builder. Only the setters WatchNextHelper uses; each writes the framework's column
// (android.media.tv.TvContract.WatchNextPrograms).
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri

class WatchNextProgram private constructor(private val values: ContentValues) {
  /** The row as the TV provider takes it. */
  fun toContentValues(): ContentValues = ContentValues(values)

  class Builder {
    private val values = ContentValues()

    fun setWatchNextType(watchNextType: Int) = apply { values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType) }
    fun setType(type: Int) = apply { values.put(WatchNextPrograms.COLUMN_TYPE, type) }
    fun setTitle(title: String) = apply { values.put(WatchNextPrograms.COLUMN_TITLE, title) }
    fun setPosterArtUri(posterArtUri: Uri) = apply { values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, posterArtUri.toString()) }
    fun setPosterArtAspectRatio(aspectRatio: Int) = apply { values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspectRatio) }
    fun setIntentUri(intentUri: Uri) = apply { values.put(WatchNextPrograms.COLUMN_INTENT_URI, intentUri.toString()) }
    fun setInternalProviderId(internalProviderId: String) = apply { values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId) }
    fun setLastEngagementTimeUtcMillis(millis: Long) = apply { values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis) }
    fun setEpisodeTitle(episodeTitle: String) = apply { values.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, episodeTitle) }
    // The contract keeps season and episode numbers as display strings.
    fun setSeasonNumber(seasonNumber: Int) = apply { values.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, seasonNumber.toString()) }
    fun setEpisodeNumber(episodeNumber: Int) = apply { values.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, episodeNumber.toString()) }
    fun setDescription(description: String) = apply { values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description) }
    fun setDurationMillis(durationMillis: Int) = apply { values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMillis) }
    fun setLastPlaybackPositionMillis(positionMillis: Int) = apply { values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis) }
    fun setReleaseDate(releaseDate: String) = apply { values.put(WatchNextPrograms.COLUMN_RELEASE_DATE, releaseDate) }
    // The framework's contract has no plain genre column, so the genre string goes to the canonical one.
    fun setGenre(genre: String) = apply { values.put(WatchNextPrograms.COLUMN_CANONICAL_GENRE, genre) }

    fun build(): WatchNextProgram = WatchNextProgram(ContentValues(values))
  }
}
