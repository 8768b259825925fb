/*
 * Makes Glide fetch GlideUrl images as streams through its own OkHttp client instead of Glide's
 * default HTTP stack. The client uses the socket factory and trust manager built by SslConfig,
 * 65-second connect and read timeouts, retries and redirects.
 */
package ru.lanrafen.android.utils.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.OkHttpClient
import ru.lanrafen.android.di.SslConfig
import java.io.InputStream
import java.util.concurrent.TimeUnit

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The pair is destructured in order, socket factory first and trust manager second,
        // because OkHttp takes both together.
        val (sslSocketFactory, trustManager) = SslConfig.createSslPair(context)

        val client = OkHttpClient.Builder()
            .connectTimeout(65, TimeUnit.SECONDS)
            .readTimeout(65, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .sslSocketFactory(sslSocketFactory, trustManager)
            .build()

        // replace, unlike append, removes Glide's default loader for this model and data pair, so
        // only this client fetches such URLs.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }
}
