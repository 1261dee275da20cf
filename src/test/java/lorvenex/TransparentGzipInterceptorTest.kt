/*
 * Checks TransparentGzipInterceptor against a local MockWebServer whose four queued answers are
 * used in call order: gzip, then brotli, for two plain GETs, gzip again for a GET that sets its
 * own Accept-Encoding, and an empty gzip answer for a HEAD. Bodies that the interceptor asked for
 * must come back decoded, with Content-Encoding and Content-Length removed. All other answers keep
 * their headers and bytes as sent.
 */
package lorvenex

import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TransparentGzipInterceptorTest {
  private val text = "stream list, ".repeat(40)

  /** A brotli stream (RFC 7932) of one uncompressed meta-block and an empty last one. */
  private fun brotli(raw: ByteArray): ByteArray {
    // Bit 0: WBITS 16; 1: ISLAST 0; 2-3: four MLEN nibbles; 4-19: MLEN - 1; 20: ISUNCOMPRESSED.
    val header = ((raw.size - 1) shl 4) or (1 shl 20)
    // For the 520-byte text, MLEN - 1 is 519, so header is 0x102070 and the three bytes are 0x70,
    // 0x20, 0x10. The top bits of the third byte are the zero padding up to the byte boundary that
    // follows ISUNCOMPRESSED. MLEN fits its 16 bits only for 1 to 65536 bytes.
    return byteArrayOf(header.toByte(), (header shr 8).toByte(), (header shr 16).toByte()) + raw +
      0x03.toByte() // ISLAST, ISLASTEMPTY
  }

  @Test
  fun decodesTheBodiesItAskedForAndLeavesOthersAsSent() {
    val gzip = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8(text) } }.readByteArray()
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(Buffer().write(gzip)))
      server.enqueue(MockResponse().setHeader("Content-Encoding", "br").setBody(Buffer().write(brotli(text.toByteArray()))))
      server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(Buffer().write(gzip)))
      server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip"))
      server.start(InetAddress.getByName("127.0.0.1"), 0)
      val client = OkHttpClient.Builder().addInterceptor(TransparentGzipInterceptor).build()
      // Accept-Encoding is set only when it is given, so the default call leaves the interceptor
      // to choose it.
      fun call(method: String = "GET", acceptEncoding: String? = null) = client.newCall(
        Request.Builder().url(server.url("/streams")).method(method, null)
          .apply { acceptEncoding?.let { header("Accept-Encoding", it) } }.build()
      ).execute()

      for (encoding in listOf("gzip", "br")) {
        call().use { response ->
          assertEquals(encoding, text, response.body!!.string())
          assertNull(response.header("Content-Encoding"))
          assertNull(response.header("Content-Length"))
        }
        assertEquals("br,gzip", server.takeRequest().getHeader("Accept-Encoding"))
      }
      call(acceptEncoding = "gzip").use { response ->
        assertEquals("gzip", response.header("Content-Encoding"))
        assertArrayEquals(gzip, response.body!!.bytes())
      }
      // A HEAD answer promises no body: it keeps its headers and is not decoded.
      call("HEAD").use { response ->
        assertEquals("gzip", response.header("Content-Encoding"))
        assertEquals(0, response.body!!.bytes().size)
      }
    }
  }
}
