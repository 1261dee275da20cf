/*
 * Forwards bytes to the wrapped sink, then reports the running total to the listener.
 */
package app.progress

import okhttp3.RequestBody
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

internal class ProgressSink(
    sink: Sink,
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : ForwardingSink(sink) {
    /**
     * Starts at zero for each sink instance, and ProgressRequestBody creates a new one on every
     * writeTo call.
     */
    private var totalBytes: Long = 0

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)

        // Report the running total against the body's full length
        totalBytes += byteCount
        progressListener.onProgress(totalBytes, requestBody.contentLength())
    }
}
