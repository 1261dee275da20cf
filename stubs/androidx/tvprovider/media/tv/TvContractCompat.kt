// Stand-in for androidx.tvprovider (not served by any registry here): its contract's watch-next,
// channel and program URIs. Only the members WatchNextHelper and WatchNextChannelCleaner use; the
// URIs are the framework's own (android.media.tv.TvContract).
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {
  /** The row URI of one watch-next program. */
  fun buildWatchNextProgramUri(watchNextProgramId: Long): Uri = TvContract.buildWatchNextProgramUri(watchNextProgramId)

  /** The watch-next programs table. */
  object WatchNextPrograms {
    val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
  }

  object Channels {
    val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
  }

  fun buildChannelUri(channelId: Long): Uri = TvContract.buildChannelUri(channelId)

  fun buildProgramsUriForChannel(channelId: Long): Uri = TvContract.buildProgramsUriForChannel(channelId)

  fun buildProgramUri(programId: Long): Uri = TvContract.buildProgramUri(programId)
}
