// Stand-in for androidx.tvprovider (not served by any registry here): its watch-next contract,
// under the minified name the app calls. Only the members WatchNextHelper uses; the URIs are the
// framework's own (android.media.tv.TvContract).
package b2

import android.media.tv.TvContract
import android.net.Uri

object d_2 {
  /** The row URI of one watch-next program. */
  fun d(watchNextProgramId: Long): Uri = TvContract.buildWatchNextProgramUri(watchNextProgramId)

  /** The watch-next programs table. */
  object c_2 {
    val a: Uri = TvContract.WatchNextPrograms.CONTENT_URI
  }
}
