/*
 * Wraps a request body so each write passes through ProgressSink, which reports bytes sent to the
 * listener.
 */
package app.progress

import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody constructor(
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : RequestBody() {
    override fun contentLength() = requestBody.contentLength()
    override fun contentType() = requestBody.contentType()

    override fun writeTo(sink: BufferedSink) {
        val bufferedSink = ProgressSink(sink, this, progressListener).buffer()
        requestBody.writeTo(bufferedSink)
        // Flushing pushes any bytes still buffered through ProgressSink, so they are counted
        // before writeTo returns.
        bufferedSink.flush()
    }
}
