// Stand-in for the Android TV system's content provider (authority android.media.tv), a host
// service that a TV has and that cannot run here. It keeps rows of channels, programs and
// watch-next programs in memory and serves query (with "column = ?" selections joined by AND, and
// the contract's `channel` parameter on programs), insert (answering the row URI), delete and,
// through ContentProvider's own applyBatch, batches. The start (host/host/StepPlayer.kt) and the
// tests register it; the app's manifest does not declare it.
package tvsystem

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

class TvSystemProvider : ContentProvider() {
  private val tables = mapOf(
    "channel" to mutableListOf<ContentValues>(),
    "program" to mutableListOf(),
    "watch_next_program" to mutableListOf(),
  )
  private val lastIds = mutableMapOf<String, Long>()

  override fun onCreate() = true

  override fun getType(uri: Uri): String? = null

  @Synchronized
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
    val rows = matching(uri, selection, selectionArgs)
    val columns = projection ?: (listOf(BaseColumns._ID) + rows.flatMap { it.keySet() }).distinct().toTypedArray()
    return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
  }

  @Synchronized
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val table = table(uri)
    require(uri.pathSegments.size == 1) { "insert into a row: $uri" }
    val id = (lastIds[table] ?: 0L) + 1
    lastIds[table] = id
    tables.getValue(table).add(ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) })
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
  }

  @Synchronized
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val rows = matching(uri, selection, selectionArgs)
    tables.getValue(table(uri)).removeAll { row -> rows.any { it === row } }
    return rows.size
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
    throw UnsupportedOperationException("update is not kept by this stand-in")

  private fun table(uri: Uri): String {
    require(uri.authority == TvContract.AUTHORITY) { "not a TV provider URI: $uri" }
    val name = uri.pathSegments.firstOrNull()
    require(name != null && name in tables) { "unknown table in $uri" }
    return name
  }

  /** The rows that [uri] (a table, or one row by its id, or a channel's programs) and the selection name. */
  private fun matching(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<ContentValues> {
    val terms = mutableListOf<Pair<String, String?>>()
    uri.pathSegments.getOrNull(1)?.let { terms += BaseColumns._ID to it }
    uri.getQueryParameter(TvContract.PARAM_CHANNEL)?.let { terms += TvContract.Programs.COLUMN_CHANNEL_ID to it }
    if (!selection.isNullOrBlank()) {
      val args = selectionArgs.orEmpty().iterator()
      for (term in selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))) {
        val column = Regex("\\s*(\\w+)\\s*=\\s*\\?\\s*").matchEntire(term)?.groupValues?.get(1)
          ?: throw IllegalArgumentException("unsupported selection: $selection")
        require(args.hasNext()) { "missing argument for $column" }
        terms += column to args.next()
      }
    }
    return tables.getValue(table(uri)).filter { row -> terms.all { (column, value) -> row.get(column)?.toString() == value } }
  }
}
