package app.player

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts every certificate chain. Nothing uses it: ExoPlayerBackend's SSL fallback client keeps the
 * platform's certificate and hostname checks.
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
internal class TrustAllManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
