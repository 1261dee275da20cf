package app.progress

/**
 * Told by ProgressSink after each write: the bytes written so far and the body's full length
 * (-1 when the body does not know it).
 */
fun interface ProgressListener {
    fun onProgress(bytesWritten: Long, contentLength: Long)
}
