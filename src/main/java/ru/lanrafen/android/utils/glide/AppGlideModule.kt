package ru.lanrafen.android.utils.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.OkHttpClient
import ru.lanrafen.android.di.SslConfig
import java.io.InputStream
import java.util.concurrent.TimeUnit

class AppGlideModule : com.bumptech.glide.o.a() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The socket factory and its trust manager come as a pair and are passed together to
        // OkHttp below.
        val (sslSocketFactory, trustManager) = SslConfig.createSslPair(context)

        val client = OkHttpClient.Builder()
            .e(65, TimeUnit.SECONDS)
            .L(65, TimeUnit.SECONDS)
            .M(true)
            .h(true)
            .sslSocketFactory(sslSocketFactory, trustManager)
            .build()

        // OkHttpUrlLoader.Factory wraps the client built above, so image fetches use its SSL
        // setup.
        registry.r(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }
}
