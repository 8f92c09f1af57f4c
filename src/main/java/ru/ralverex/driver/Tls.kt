/*
 * Provides one shared SSL socket factory for HTTPS connections, accepting either chains the system
 * trust store accepts or chains that contain a certificate bundled in raw/fortuna. ensure must be
 * called with a Context before the first apply, because the factory is built lazily on first use
 * and needs the application context to read that resource. It is built once under a lock and
 * cached.
 */
package ru.ralverex.driver

import android.content.Context
import java.net.HttpURLConnection
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * TLS: доверяем системным CA и закреплённому сертификату
 * из raw/fortuna. Чужой сертификат — отвергаем.
 */
object Tls {

    @Volatile private var factory: javax.net.ssl.SSLSocketFactory? = null
    @Volatile private var appCtx: Context? = null

    fun ensure(ctx: Context) {
        if (appCtx == null) appCtx = ctx.applicationContext
    }

    fun apply(c: HttpURLConnection) {
        if (c is HttpsURLConnection) c.sslSocketFactory = socketFactory()
    }

    private fun socketFactory(): javax.net.ssl.SSLSocketFactory {
        // Double-checked locking: the volatile field is read without the lock, then read again
        // inside it so only one thread builds the factory.
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }
            val ctx = appCtx ?: throw IllegalStateException("Tls.ensure() first")
            val cf = CertificateFactory.getInstance("X.509")
            // The resource may hold several certificates; every X.509 one is kept as an accepted
            // pin.
            val pinned = ctx.resources.openRawResource(R.raw.fortuna).use { ins ->
                cf.generateCertificates(ins).filterIsInstance<X509Certificate>().toSet()
            }
            // Системный TrustManager — основной путь
            val tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default CA certificates.
            tmf.init(null as java.security.KeyStore?)
            val sysTm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()

            val hybrid = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = sysTm.checkClientTrusted(chain, authType)
                override fun getAcceptedIssuers(): Array<X509Certificate> = sysTm.acceptedIssuers
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    try {
                        sysTm.checkServerTrusted(chain, authType)   // обычный путь: системный CA
                        return
                    } catch (_: Exception) { /* не системный — проверим закреплёнку */ }
                    // Закреплённый сертификат из raw — точное совпадение, а сертификаты
                    // перед ним в цепочке должны быть подписаны по порядку
                    for ((i, c) in chain.withIndex()) {
                        // A chain matches when one of its certificates is byte-for-byte equal to a
                        // pin and each certificate before it verifies with the next one's key: for
                        // [leaf, intermediate, pinned root], k=0 checks the leaf against the
                        // intermediate and k=1 the intermediate against the root; a pinned leaf at
                        // index 0 needs no checks.
                        for (p in pinned) {
                            if (c.encoded.contentEquals(p.encoded) && (0 until i).all { k ->
                                    runCatching { chain[k].verify(chain[k + 1].publicKey) }.isSuccess
                                }) return
                        }
                    }
                    // Reached when neither the system check nor any pin matched, so the handshake
                    // fails.
                    throw CertificateException("untrusted server")
                }
            }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(null, arrayOf<javax.net.ssl.TrustManager>(hybrid), null)
            factory = ssl.socketFactory
            return ssl.socketFactory
        }
    }
}
