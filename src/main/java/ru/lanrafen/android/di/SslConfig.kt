/*
 * Builds an SSLSocketFactory and a matching X509TrustManager whose key store holds only the two CA
 * certificates bundled as raw resources, and provides the pair as a Koin singleton.
 */
package ru.lanrafen.android.di

import android.content.Context
import com.hitechrush.jaxarush.R
import org.koin.dsl.module
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslConfig {
    val sslModule = module {
        // With createdAtStart false, the certificates are read only when the pair is first
        // requested, and get() supplies the Context.
        single(createdAtStart = false) {
            createSslPair(get())
        }
    }

    fun createSslPair(context: Context): Pair<SSLSocketFactory, X509TrustManager> =
        createSslSocketFactory(context)
}

private fun createSslSocketFactory(context: Context): Pair<SSLSocketFactory, X509TrustManager> {
    val certificateFactory = CertificateFactory.getInstance("X.509")

    val caIn = context.resources.openRawResource(R.raw.certificate)
    val caUaIn = context.resources.openRawResource(R.raw.certificate_ua)

    val ca = certificateFactory.generateCertificate(caIn)
    val caUa = certificateFactory.generateCertificate(caUaIn)
    caIn.close()
    caUaIn.close()

    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    // Loading from a null stream creates an empty key store, which must be done before
    // setCertificateEntry can add the two CA entries.
    keyStore.load(null, null)
    keyStore.setCertificateEntry("ca", ca)
    keyStore.setCertificateEntry("ca_ua", caUa)

    val trustManagerFactory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm()
    )
    trustManagerFactory.init(keyStore)

    val sslContext = SSLContext.getInstance("TLS")
    val trustManagers = trustManagerFactory.trustManagers
    // The first trust manager is returned next to the factory, so clients check certificates
    // against the same store as the SSLContext.
    val trustManager = trustManagers[0] as X509TrustManager
    sslContext.init(null, trustManagers, null)

    val sslSocketFactory = sslContext.socketFactory

    return sslSocketFactory to trustManager
}
