package app.player

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts every certificate chain. Used only by ExoPlayerBackend's fallback client, for hosts that
 * already failed with an SSL error on the default one.
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
internal class TrustAllManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
