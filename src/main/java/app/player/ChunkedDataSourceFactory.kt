package app.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Data sources for the separate video and audio streams: each reads its range from [upstream] in
 * pieces of at most [CHUNK_BYTES], opening the next piece when one is used up, so servers that slow
 * down long single responses serve every piece at full speed.
 */
@UnstableApi
internal class ChunkedDataSourceFactory(private val upstream: DataSource.Factory) : DataSource.Factory {
    override fun createDataSource(): DataSource = ChunkedDataSource(upstream.createDataSource())

    private class ChunkedDataSource(private val upstream: DataSource) : DataSource {
        private var spec: DataSpec? = null
        private var offset = 0L // bytes of the requested range read so far
        private var length = C.LENGTH_UNSET.toLong() // of the requested range, once known
        private var chunkLeft = 0L
        private var lastChunk = false

        override fun addTransferListener(transferListener: TransferListener) =
            upstream.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            spec = dataSpec
            offset = 0L
            length = dataSpec.length
            lastChunk = false
            openChunk()
            if (length == C.LENGTH_UNSET.toLong()) {
                // An HTTP server names the whole size in Content-Range ("bytes 0-1023/5000").
                val total = upstream.responseHeaders["Content-Range"]?.firstOrNull()
                    ?.substringAfterLast('/')?.toLongOrNull()
                if (total != null) length = total - dataSpec.position
            }
            return length
        }

        // Opens the piece starting at offset; false when the range is used up.
        private fun openChunk(): Boolean {
            val dataSpec = spec ?: return false
            if (lastChunk) return false
            val want = if (length == C.LENGTH_UNSET.toLong()) CHUNK_BYTES else minOf(CHUNK_BYTES, length - offset)
            if (want <= 0L) return false
            val opened = upstream.open(dataSpec.subrange(offset, want))
            // A piece shorter than asked for is the source's last.
            lastChunk = opened != C.LENGTH_UNSET.toLong() && opened < want
            chunkLeft = if (opened == C.LENGTH_UNSET.toLong()) want else opened
            return chunkLeft > 0L
        }

        override fun read(buffer: ByteArray, bufferOffset: Int, readLength: Int): Int {
            if (readLength == 0) return 0
            if (chunkLeft == 0L) {
                upstream.close()
                if (!openChunk()) return C.RESULT_END_OF_INPUT
            }
            val read = upstream.read(buffer, bufferOffset, minOf(readLength.toLong(), chunkLeft).toInt())
            // A piece that ends before its length means the source ended.
            if (read == C.RESULT_END_OF_INPUT) return read
            offset += read
            chunkLeft -= read
            return read
        }

        override fun getUri(): Uri? = upstream.uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        override fun close() {
            spec = null
            upstream.close()
        }
    }

    companion object {
        const val CHUNK_BYTES = 10L * 1024 * 1024
    }
}
