// Stand-in for androidx.tvprovider's channel and program URI helpers (not served by any registry
// here), under the name WatchNextChannelCleaner uses; the URIs are the framework's own
// (android.media.tv.TvContract).
package tvchannels

import android.media.tv.TvContract
import android.net.Uri

object ChannelUris {
  object Channels {
    val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
  }

  fun channel(channelId: Long): Uri = TvContract.buildChannelUri(channelId)

  fun programsOfChannel(channelId: Long): Uri = TvContract.buildProgramsUriForChannel(channelId)

  fun program(programId: Long): Uri = TvContract.buildProgramUri(programId)
}
