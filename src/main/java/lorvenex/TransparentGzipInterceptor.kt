/*
 * OkHttp interceptor that, when the caller set no Accept-Encoding, asks for Brotli or gzip and
 * decodes the reply itself, so callers read plain bytes. Requests that already name an encoding
 * pass through untouched, leaving decoding to whoever set that header.
 */
package lorvenex

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.promisesBody

import okio.GzipSource
import okio.buffer
import okio.source

import org.brotli.dec.BrotliInputStream

object TransparentGzipInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    if (request.header("Accept-Encoding") == null) {
      val newRequest = request.newBuilder()
        .header("Accept-Encoding", "br,gzip")
        .build()
      val response = chain.proceed(newRequest)
      return decompressResponse(response)
    }
    return chain.proceed(request)
  }

  fun decompressResponse(response: Response): Response {
    // Responses that carry no body, such as those to HEAD or a 204, are returned as they are.
    if (!response.promisesBody()) {
      return response
    }

    val body = response.body ?: return response
    val encoding = response.header("Content-Encoding") ?: return response

    val source = when {
      encoding.equals("br", ignoreCase = true) -> {
        BrotliInputStream(body.source().inputStream()).source().buffer()
      }
      encoding.equals("gzip", ignoreCase = true) -> {
        GzipSource(body.source()).buffer()
      }
      else -> return response
    }

    // A length of -1 marks the decoded size as unknown; the encoding and length headers are
    // dropped because they describe the compressed bytes.
    val decompressedBody = source.asResponseBody(body.contentType(), -1)
    return response.newBuilder()
      .removeHeader("Content-Encoding")
      .removeHeader("Content-Length")
      .body(decompressedBody)
      .build()
  }
}
