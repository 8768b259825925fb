/*
 * Registers the networking graph in Koin. A Moshi instance feeds a converter factory, and that
 * factory plus the REST-qualified OkHttpClient and the base URL build the Retrofit instance that
 * creates ApiService. The OkHttpClient definitions differ only by qualifier, so each lookup must
 * pass the matching named() value. Definitions are resolved lazily on first request, so their
 * order in the module does not matter.
 */
package ru.lanrafen.android.di

import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.lanrafen.android.AppConstants
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

/**
 * Qualifier names for the OkHttpClient definitions. Koin keys a definition by type plus qualifier,
 * so registration and lookup must use the same string.
 */
const val NAMED_CLIENT_REST = "RESTOkHttpClient"
const val NAMED_CLIENT_WS = "WebSocketOkHttpClient"
const val NAMED_CLIENT_AUTH = "AuthOkHttpClient"

private object ConnectionFactory: (Scope, DefinitionParameters) -> OkHttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient = OkHttpClient()
}

private object RequestBuilderFactory: (Scope, DefinitionParameters) -> HttpLoggingInterceptor {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HttpLoggingInterceptor = HttpLoggingInterceptor()
}

private fun httpClientRest() = OkHttpClient()

private fun httpClientWs() = OkHttpClient()

private fun httpClientRest2() = OkHttpClient()

/**
 * Supplies the client registered under NAMED_CLIENT_REST, which RetrofitFactory looks up.
 */
private object OkHttpClientFactory: (Scope, DefinitionParameters) -> OkHttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient = httpClientRest()
}

/**
 * Supplies the client registered under NAMED_CLIENT_WS, which WebSocketClientFactory resolves.
 */
private object HttpClientFactory: (Scope, DefinitionParameters) -> OkHttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient = httpClientWs()
}

private object MoshiFactory: (Scope, DefinitionParameters) -> Moshi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Moshi {
        return Moshi.Builder()
            .build()
    }
}

private object RetrofitAdapterFactory: (Scope, DefinitionParameters) -> MoshiConverterFactory {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MoshiConverterFactory {
        val moshi = scope.get<Moshi>()
        return MoshiConverterFactory.create(moshi)
    }
}

/**
 * Uses the REST-qualified client, not the unqualified one from ConnectionFactory. Retrofit throws
 * at build time unless the base URL ends with a slash.
 */
private object RetrofitFactory: (Scope, DefinitionParameters) -> Retrofit {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Retrofit {
        val okhttp = scope.get<OkHttpClient>(named(NAMED_CLIENT_REST))
        val moshiConverterFactory = scope.get<MoshiConverterFactory>()

        return Retrofit.Builder()
            .baseUrl(AppConstants.API_BASE_URL)
            .client(okhttp)
            .addConverterFactory(moshiConverterFactory)
            .build()
    }
}

private object RemoteApiFactory: (Scope, DefinitionParameters) -> ApiService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ApiService {
        val retrofit = scope.get<Retrofit>()
        // create returns a runtime proxy that implements ApiService. Because it is registered as
        // single, every caller shares this one proxy and its Retrofit.
        val service = retrofit.create(ApiService::class.java)
        return service
    }
}

private object SecondaryClientFactory: (Scope, DefinitionParameters) -> OkHttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient = httpClientRest2()
}

private object WebSocketClientFactory: (Scope, DefinitionParameters) -> StompWebSocketClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StompWebSocketClient {
        val okhttp = scope.get<OkHttpClient>(named(NAMED_CLIENT_WS))
        return StompWebSocketClient(okhttp, scope.get())
    }
}

// Networking definitions: HTTP clients, JSON, Retrofit, the API service and the WebSocket client.
val ModuleConfig = module {
    // Unqualified OkHttpClient: a plain get<OkHttpClient>() resolves to this one, not to any named
    // client.
    single { ConnectionFactory(this, it) }
    single { RequestBuilderFactory(this, it) }
    single(named(NAMED_CLIENT_REST)) { OkHttpClientFactory(this, it) }
    single(named(NAMED_CLIENT_WS)) { HttpClientFactory(this, it) }
    single { MoshiFactory(this, it) }
    single { RetrofitAdapterFactory(this, it) }
    single { RetrofitFactory(this, it) }
    single { RemoteApiFactory(this, it) }
    // Registered with factory rather than single, so each lookup under NAMED_CLIENT_AUTH builds a
    // fresh OkHttpClient.
    factory(named(NAMED_CLIENT_AUTH)) { SecondaryClientFactory(this, it) }
    // Each resolution builds a new StompWebSocketClient, but they all share the single
    // WS-qualified OkHttpClient.
    factory { WebSocketClientFactory(this, it) }
}
