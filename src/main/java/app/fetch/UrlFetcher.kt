package app.fetch

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * OkHttp-based fetching with mirror fallback. Cancelling the calling
 * coroutine cancels the underlying call.
 */
object UrlFetcher {
    class HttpException(
        val statusCode: Int,
        message: String,
    ) : IOException(message)

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    private val CLIENT: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    private suspend fun awaitCall(call: Call): String =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // After cancellation the continuation is already finished, so resuming
                        // here is skipped.
                        if (cont.isCancelled) return
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            // Non-2xx codes become HttpException so callers can branch on
                            // statusCode.
                            if (!response.isSuccessful) {
                                cont.resumeWithException(
                                    HttpException(response.code, "HTTP ${response.code} for ${call.request().url}"),
                                )
                                return
                            }
                            try {
                                // A null body yields "". Reading the body can throw, hence the
                                // catch.
                                cont.resume(response.body?.string().orEmpty())
                            } catch (e: IOException) {
                                cont.resumeWithException(e)
                            }
                        }
                    }
                },
            )
        }

    private suspend fun request(
        url: String,
        method: String,
        body: String?,
        responseType: String,
        timeoutMs: Long,
    ): String {
        // callTimeout bounds the whole call, including redirects and retries.
        val client =
            CLIENT.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
        val builder =
            Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                )

        if (responseType == "text") builder.header("Accept", "text/html")

        if (method.equals("POST", ignoreCase = true)) {
            // A null body still sends a POST, with an empty JSON-typed body.
            builder.post((body ?: "").toRequestBody(JSON_MEDIA_TYPE))
        } else {
            builder.get()
        }

        return awaitCall(client.newCall(builder.build()))
    }

    /** GET [url] as text and return the body. */
    suspend fun get(
        url: String,
        timeoutMs: Long,
    ): String = request(url, "GET", null, "text", timeoutMs)

    /**
     * Fetch from the primary base URL, then fall back to each mirror on error.
     *
     * Swaps the base URL (origin) not the path — replaces [primaryBase] within
     * [url] with the mirror origin, preserving path + query.
     *
     * A 429 response with a positive [rateLimitDelayMs] waits before the next mirror is tried.
     *
     * @return (body, the origin that answered)
     */
    suspend fun fetchFromMirrors(
        url: String,
        method: String,
        body: String?,
        primaryBase: String,
        mirrors: List<String>,
        responseType: String,
        timeoutMs: Long,
        mirrorDelayMs: Long?,
        rateLimitDelayMs: Long?,
    ): FetchResult {
        var lastError: Throwable? = null
        var i = 0
        // Runs mirrors.size + 1 times: i == 0 is the primary and i maps to mirrors[i - 1]. With
        // two mirrors that is primary, mirror 1, mirror 2.
        while (i <= mirrors.size) {
            val mirrorBase = if (i == 0) null else mirrors[i - 1]
            val baseUrl = mirrorBase ?: primaryBase
            val targetUrl = if (mirrorBase == null) url else url.replace(primaryBase, mirrorBase)

            // The delay applies only between attempts, never before the primary.
            if (i > 0 && (mirrorDelayMs ?: 0) > 0) delay(mirrorDelayMs!!)

            try {
                return FetchResult(
                    request(targetUrl, method, body, responseType, timeoutMs),
                    baseUrl,
                )
            } catch (e: HttpException) {
                // HttpException is caught before IOException because it is a subclass. Every code
                // falls through to the next mirror.
                lastError = e
                if (e.statusCode == 429 && (rateLimitDelayMs ?: 0) > 0) {
                    // After the wait the next mirror is tried, as for any other failure; the
                    // caller's attempts retry this origin.
                    delay(rateLimitDelayMs!!)
                }
            } catch (e: IOException) {
                lastError = e
            }
            i++
        }
        // The loop runs at least once and each caught failure sets lastError, so the last
        // attempt's error is rethrown. Other exceptions propagate immediately.
        throw lastError ?: IOException("All URLs failed for $url")
    }

    data class FetchResult(val body: String, val baseUrl: String)
}
