package app.player

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of ExoPlayerBackend's SSL fallback client: logs every exchange with the
 * server (each redirect hop included), as the backend logs its other load steps.
 */
internal class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        Log.d(
            "ExoPlayerBackend",
            "[fallback] ${request.method} ${request.url.host} \u2192 ${response.code} (+${System.currentTimeMillis() - start}ms)"
        )
        return response
    }
}
