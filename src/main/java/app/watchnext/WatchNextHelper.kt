/*
 * Mirrors a list of item maps into Android TV's Watch Next programs table. It only touches rows
 * whose internal provider id starts with the prefix. upsertBatch replaces the whole set at once:
 * it gathers the row ids known from an in-memory map and from a table scan, queues a delete for
 * each one, then queues one insert per valid item built by buildValues, and applies everything in
 * a single batch. The insert results refill the map from internal id to row id. clearAll and
 * listInternalIds read that map before querying the provider. The map lives in a singleton object,
 * so it is shared by every caller in the process.
 */
package app.watchnext

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram

/**
 * Écrit les entrées de l'USER_WATCH_NEXT_PROVIDER d'AndroidTV, pour pouvoir
 * les supprimer par :internalProviderId.
 */
object WatchNextHelper {

    private const val TAG = "WakoWatchNext"
    /**
     * Only ids with this prefix are inserted, collected by the scans or listed, so rows whose
     * internal provider id lacks it are never deleted here.
     */
    private const val PREFIX = "wako:"

    /**
     * Maps internal id to provider row id. It is filled only after a successful applyBatch and
     * emptied by clearAll or by an upsert with no operations. It does not survive the process,
     * which is why every delete path also scans the table.
     */
    private val rowIdsByInternalId = mutableMapOf<String, Long>()

    /**
     * Requires a non-null context, API level O or later, and the leanback feature. Every public
     * method returns early when this is false, so the non-null assertions that follow do not meet
     * a null context.
     */
    fun isSupported(context: Context?): Boolean {
        if (context == null) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun upsertBatch(context: Context?, items: List<Map<String, Any?>>) {
        Log.i(TAG, "upsertBatch called with ${items.size} items")
        if (!isSupported(context)) {
            Log.w(TAG, "upsertBatch: not supported")
            return
        }
        val resolver = context!!.contentResolver

        // 1) Supprimer toutes les entrées Wako existantes (cache + scan DB).
        val existingRowIds = (rowIdsByInternalId.values.toSet() + queryRowIds(resolver)).toSortedSet()
        Log.i(TAG, "upsertBatch: deleting ${existingRowIds.size} existing row(s)")

        // Deletes are queued before inserts, so old rows are removed first within the same batch.
        // The set union and sort drop a row id that is both cached and found by the scan: cache
        // {7} and scan [7, 9] queue deletes for 7 and 9 only.
        val ops = ArrayList<ContentProviderOperation>()
        for (id in existingRowIds) {
            ops.add(ContentProviderOperation.newDelete(TvContractCompat.buildWatchNextProgramUri(id)).build())
        }

        // 2) Insérer celles de la nouvelle liste, avec leur index dans le batch
        // pour mapper rowId → internalId après applyBatch.
        val insertIndexToInternalId = mutableMapOf<Int, String>()
        var skipped = 0
        for (item in items) {
            val internalId = item["internalId"] as? String
            // Items without a string internalId carrying the prefix are counted as skipped.
            // queryRowIds would never find such rows again to delete them.
            if (internalId == null || !internalId.startsWith(PREFIX)) {
                skipped++
                continue
            }
            val values = buildValues(item)
            if (values == null) {
                Log.w(TAG, "upsertBatch: buildValues returned null for $internalId")
                skipped++
                continue
            }
            // The key is the position this insert takes in ops, which is also its position in the
            // result array. With 3 deletes already queued, the first insert is recorded under
            // index 3.
            insertIndexToInternalId[ops.size] = internalId
            ops.add(
                ContentProviderOperation
                    .newInsert(TvContractCompat.WatchNextPrograms.CONTENT_URI)
                    .withValues(values)
                    .build()
            )
        }

        Log.i(
            TAG,
            "upsertBatch: ${existingRowIds.size} deletes, ${insertIndexToInternalId.size} inserts, skipped $skipped"
        )

        // With nothing to delete and nothing to insert, no batch is sent and the cache is simply
        // emptied.
        if (ops.isEmpty()) {
            rowIdsByInternalId.clear()
            return
        }

        try {
            // 3) Appliquer le batch (delete + insert).
            val results = resolver.applyBatch("android.media.tv", ops)
            Log.i(TAG, "upsertBatch: applyBatch ok, ${results.size} results")

            // 4) Mettre à jour le cache rowId → internalId.
            rowIdsByInternalId.clear()
            // Each insert's row id is read from the last path segment of its result uri. A missing
            // result, a null uri or a non-numeric segment just leaves that internal id out of the
            // cache.
            insertIndexToInternalId.forEach { (idx, internalId) ->
                val result = results.getOrNull(idx) ?: return@forEach
                val uri = result.uri ?: return@forEach
                val rowId = uri.lastPathSegment?.toLongOrNull() ?: return@forEach
                rowIdsByInternalId[internalId] = rowId
            }
        } catch (t: Throwable) {
            // The failure is only logged; the caller gets no error back.
            Log.w(TAG, "applyBatch failed", t)
        }
    }

    /**
     * Deletes row by row instead of in a batch, so one failing delete is logged and the rest still
     * run. The cache is emptied whatever the outcome.
     */
    fun clearAll(context: Context?) {
        if (!isSupported(context)) return
        val resolver = context!!.contentResolver
        val rowIds = (rowIdsByInternalId.values.toSet() + queryRowIds(resolver)).toSortedSet()
        Log.i(TAG, "clearAll: deleting ${rowIds.size} rows")
        for (rowId in rowIds) {
            try {
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(rowId), null, null)
            } catch (t: Throwable) {
                Log.w(TAG, "clearAll: delete $rowId failed", t)
            }
        }
        rowIdsByInternalId.clear()
    }

    /** Interroge la DB pour trouver tous les rows Wako. */
    private fun queryRowIds(resolver: ContentResolver): List<Long> {
        val rowIds = mutableListOf<Long>()
        try {
            val projection = arrayOf(
                "_id",
                "internal_provider_id"
            )
            // The query has no selection, so filtering by prefix happens in the loop. A null
            // cursor yields an empty list, and an exception part-way keeps the ids collected so
            // far.
            resolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, projection, null, null, null)?.use { cursor ->
                val rowIdIdx = cursor.getColumnIndexOrThrow("_id")
                val internalIdIdx = cursor.getColumnIndexOrThrow("internal_provider_id")
                while (cursor.moveToNext()) {
                    val internalId = cursor.getString(internalIdIdx)
                    if (internalId != null && internalId.startsWith(PREFIX)) {
                        rowIds.add(cursor.getLong(rowIdIdx))
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "queryWakoRowIds failed", t)
        }
        return rowIds
    }

    /** Liste tous les internalIds wako:* actuellement présents dans l'USER_WATCH_NEXT_PROVIDER. */
    fun listInternalIds(context: Context?): List<String> {
        if (!isSupported(context)) return emptyList()
        // A non-empty cache is returned as it is, without querying. The table is scanned only when
        // the cache is empty, and the set removes duplicate ids.
        if (rowIdsByInternalId.isNotEmpty()) return rowIdsByInternalId.keys.toList()
        // Cache vide → scan DB.
        val resolver = context!!.contentResolver
        val out = mutableSetOf<String>()
        try {
            val projection = arrayOf("internal_provider_id")
            resolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, projection, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndexOrThrow("internal_provider_id")
                while (cursor.moveToNext()) {
                    val internalId = cursor.getString(idx)
                    if (internalId != null && internalId.startsWith(PREFIX)) out.add(internalId)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "listInternalIds: query failed", t)
        }
        return out.toList()
    }

    /**
     * Returns null when a required field is missing or of the wrong type, or when programType is
     * neither "movie" nor "tv_episode"; upsertBatch then skips the item.
     */
    private fun buildValues(item: Map<String, Any?>): ContentValues? {
        val internalId = item["internalId"] as? String ?: return null
        val type = item["programType"] as? String ?: return null
        val title = item["title"] as? String ?: return null
        val posterUrl = item["posterArtUri"] as? String ?: return null
        val intentUri = item["intentUri"] as? String ?: return null
        val lastEngagement = asLongOrNull(item["lastEngagementTimeMillis"]) ?: return null

        val programType = when (type) {
            "movie" -> TvContract.WatchNextPrograms.TYPE_MOVIE
            "tv_episode" -> TvContract.WatchNextPrograms.TYPE_TV_EPISODE
            else -> return null
        }

        // A missing or unknown aspect ratio falls back to 16:9.
        val posterAspect = when (item["posterAspectRatio"] as? String) {
            "movie_poster" -> 5
            "poster" -> TvContract.WatchNextPrograms.ASPECT_RATIO_3_2
            else -> TvContract.WatchNextPrograms.ASPECT_RATIO_16_9
        }

        val lastPosition = asLongOrNull(item["lastPlaybackPositionMillis"])
        val duration = asLongOrNull(item["durationMillis"])
        // No position, or one at or below 0, gives NEXT; any positive position gives CONTINUE.
        val watchNextType =
            if (lastPosition == null || lastPosition <= 0) TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
            else TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE

        val builder = WatchNextProgram.Builder()
            .setWatchNextType(watchNextType)
            .setType(programType)
            .setTitle(title)
            .setPosterArtUri(Uri.parse(posterUrl))
            .setPosterArtAspectRatio(posterAspect)
            .setIntentUri(Uri.parse(intentUri))
            .setInternalProviderId(internalId)
            .setLastEngagementTimeUtcMillis(lastEngagement)

        (item["episodeTitle"] as? String)?.let { builder.setEpisodeTitle(it) }
        asIntOrNull(item["seasonNumber"])?.let { builder.setSeasonNumber(it) }
        asIntOrNull(item["episodeNumber"])?.let { builder.setEpisodeNumber(it) }
        (item["description"] as? String)?.let { builder.setDescription(it) }
        // Duration and position are passed as Int, which is what these builder setters take.
        duration?.let { builder.setDurationMillis(it.toInt()) }
        lastPosition?.let { builder.setLastPlaybackPositionMillis(it.toInt()) }
        (item["releaseDate"] as? String)?.let { builder.setReleaseDate(it) }

        // Elements are joined by their string form, so ["Drama", "Crime"] becomes "Drama, Crime".
        // An empty or absent list sets no genre.
        val genres = item["genres"] as? List<*>
        if (!genres.isNullOrEmpty()) {
            builder.setGenre(genres.joinToString(", "))
        }

        // The program is turned into the column values that the insert operation carries.
        return builder.build().toContentValues()
    }

    /**
     * Accepts numbers and numeric strings, so 120000, 120000.0 and "120000" all give 120000L.
     * "12.5" gives null, while the number 12.5 gives 12.
     */
    private fun asLongOrNull(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

    /**
     * Same rule as asLongOrNull, converting through toInt, so "3" and 3.0 both give 3.
     */
    private fun asIntOrNull(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
