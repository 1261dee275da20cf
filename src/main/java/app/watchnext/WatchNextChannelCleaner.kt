/*
 * Deletes the TV provider channel whose internal provider id is "wako-continue", its programs
 * whose internal ids start with "wako:", and the channel id saved in shared preferences. clearAll
 * finds the channel through the provider first and falls back to the saved id, stopping when
 * neither gives one. Each query and delete catches and logs its own errors, so later steps still
 * run.
 */
package app.watchnext

import android.content.Context
import android.util.Log

import androidx.tvprovider.media.tv.TvContractCompat

/**
 * 清理 wako-continue Channel 及其 Programs。
 */
internal object WatchNextChannelCleaner {

  /**
   * Returns the _id of the first channel row whose internal_provider_id equals "wako-continue";
   * the return inside use still closes the cursor. A null cursor, no matching row or any thrown
   * error gives null.
   */
  private fun findWakoChannelId(context: Context): Long? {
    return try {
      context.contentResolver
        .query(
          TvContractCompat.Channels.CONTENT_URI,
          arrayOf("_id", "internal_provider_id"),
          null,
          null,
          null,
        )
        ?.use { cursor ->
          val idIndex = cursor.getColumnIndexOrThrow("_id")
          val providerIndex = cursor.getColumnIndexOrThrow("internal_provider_id")
          while (cursor.moveToNext()) {
            if (cursor.getString(providerIndex) == "wako-continue") {
              return cursor.getLong(idIndex)
            }
          }
          null
        }
    } catch (error: Throwable) {
      Log.w("WakoWatchNext", "findWakoChannel failed", error)
      null
    }
  }

  private fun loadSavedChannelId(context: Context): Long? {
    val prefs = context.getSharedPreferences("wako_watch_next_prefs", Context.MODE_PRIVATE)
    val channelId = prefs.getLong("channel_id", -1L)
    // Zero and negative ids, including the -1 default for a missing key, mean no saved channel.
    return if (channelId > 0L) channelId else null
  }

  fun clearAll(context: Context?) {
    if (context == null) return

    val channelId =
      findWakoChannelId(context)
        ?: loadSavedChannelId(context)
        ?: return

    try {
      context.contentResolver.query(
        TvContractCompat.buildProgramsUriForChannel(channelId),
        arrayOf(
          android.provider.BaseColumns._ID,
          "internal_provider_id",
        ),
        null,
        null,
        null,
      )?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID)
        val providerIndex =
          cursor.getColumnIndexOrThrow("internal_provider_id")
        while (cursor.moveToNext()) {
          // Programs with a null internal id, or one without the "wako:" prefix, are kept.
          val internalId = cursor.getString(providerIndex) ?: continue
          if (!internalId.startsWith("wako:")) continue
          val programId = cursor.getLong(idIndex)
          // Caught per program, so one failed delete does not end the loop over the remaining
          // rows.
          try {
            context.contentResolver.delete(TvContractCompat.buildProgramUri(programId), null, null)
          } catch (error: Throwable) {
            Log.w("WakoWatchNext", "clearAll: delete program $programId failed", error)
          }
        }
      }
    } catch (error: Throwable) {
      Log.w("WakoWatchNext", "clearAll: query programs failed", error)
    }

    // Runs even when the program query above failed.
    try {
      context.contentResolver.delete(TvContractCompat.buildChannelUri(channelId), null, null)
      Log.i("WakoWatchNext", "clearAll: deleted legacy channelId=$channelId")
    } catch (error: Throwable) {
      Log.w("WakoWatchNext", "clearAll: delete channel $channelId failed", error)
    }

    val prefs = context.getSharedPreferences("wako_watch_next_prefs", Context.MODE_PRIVATE)
    prefs.edit().remove("channel_id").apply()
  }
}
