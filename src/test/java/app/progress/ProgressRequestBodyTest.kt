/*
 * Checks that ProgressRequestBody passes the bytes of the body it wraps through unchanged over a
 * real local HTTP call. It also checks that the listener is called once per flushed chunk, with
 * the running total and the declared length.
 */
package app.progress

import java.net.InetAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.BufferedSink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressRequestBodyTest {
  @Test
  fun reportsTheRunningTotalAgainstTheLengthAsEachChunkIsWritten() {
    val chunks = listOf(ByteArray(1000) { 1 }, ByteArray(2000) { 2 }, ByteArray(500) { 3 })
    val upload = object : RequestBody() {
      override fun contentType() = "application/octet-stream".toMediaType()
      override fun contentLength() = 3500L
      // Each chunk is written and flushed on its own, which is why the expected reports below come
      // in three steps.
      override fun writeTo(sink: BufferedSink) = chunks.forEach { sink.write(it).flush() }
    }
    val reports = mutableListOf<Pair<Long, Long>>()
    MockWebServer().use { server ->
      server.enqueue(MockResponse())
      server.start(InetAddress.getByName("127.0.0.1"), 0)
      val body = ProgressRequestBody(upload) { written, length -> reports += written to length }
      OkHttpClient().newCall(Request.Builder().url(server.url("/upload")).post(body).build()).execute().close()
      val received = server.takeRequest()
      assertEquals("3500", received.getHeader("Content-Length"))
      assertArrayEquals(chunks[0] + chunks[1] + chunks[2], received.body.readByteArray())
    }
    // Running totals: 1000, then 1000 + 2000 = 3000, then 3000 + 500 = 3500, each paired with the
    // 3500 from contentLength.
    assertEquals(listOf(1000L to 3500L, 3000L to 3500L, 3500L to 3500L), reports)
  }
}
