package ru.lanrafen.android.di

import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.initialize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.hitechrush.jaxarush.R
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.CookieManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.BannerController
import ru.lanrafen.android.achievements.InAppUpdateManager
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.NotificationHelper
import ru.lanrafen.android.achievements.OverlayManager
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.achievements.ProgressOverlayManager
import ru.lanrafen.android.achievements.ReviewPrompter
import ru.lanrafen.android.achievements.ScreenHistory
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.achievements.TooltipManager
import ru.lanrafen.android.cache.BundleCache
import ru.lanrafen.android.extensions2.getDeviceResolution
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.data.remote.AppInterceptor
import ru.lanrafen.android.data.remote.NullToEmptyBooleanAdapter
import ru.lanrafen.android.data.remote.NullToEmptyDoubleAdapter
import ru.lanrafen.android.data.remote.NullToEmptyIntAdapter
import ru.lanrafen.android.data.remote.NullToEmptyLongAdapter
import ru.lanrafen.android.data.remote.NullToEmptyStringAdapter
import ru.lanrafen.android.data.remote.converterFactory
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

// Модуль основных зависимостей
val coreModule =
    module {
        // Definitions that take a Context through get() need androidContext to be set when Koin
        // starts.
        single {
            createSettings()
        }

        single {
            createDeviceInfo(get())
        }

        single {
            createLocalSource(get())
        }

        single {
            createStore()
        }

        single {
            createStoreP()
        }

        single {
            createAnalytics()
        }

        single {
            createUserCache()
        }

        single {
            createRepositoryA(get())
        }

        single {
            createRemoteConfig()
        }

        // Firebase Auth
        single {
            createFirebaseAuth(get())
        }

        // Мониторинг сети
        single {
            createNetworkInfo(get())
        }

        single {
            createRemoteConfigHolder(get())
        }

        // SharedPreferences
        single(named("AppSharedPreferences")) {
            createPreferences(get())
        }

        // Локальные настройки
        single(named("AppStateSharedPreferences")) {
            createAppStatePreferences(get())
        }

        // Администратор настроек
        single {
            // Argument order matters: the general preferences go first, the app-state preferences
            // second.
            createAppStore(
                get(named("AppSharedPreferences")),
                get(named("AppStateSharedPreferences")),
                get(),
            )
        }

        // Управление уведомлениями
        single {
            createFileStorage(get())
        }
    }

// Модуль сетевого взаимодействия
val networkModule =
    module {
        // JSON парсер
        single {
            createMoshi()
        }

        // JSON конвертер
        single {
            createMoshiConverter(get())
        }

        // Данные логгирования запросов
        single {
            createLoggingInterceptor()
        }

        single {
            createJob()
        }

        single {
            createCoroutineScope(get())
        }

        single {
            // The app info string is built once, since the interceptor is a single. Example:
            // "<app_name>,1.0.67,<resolution>", with the version fixed in code.
            createRemoteSource(get(), get(), get(), buildAppInfo(get()))
        }

        single {
            // Koin keys this Pair by its erased class, so only one unqualified Pair definition can
            // supply the SSL pair. The Interceptor here is the one made by createRemoteSource.
            createHttpClientWithInterceptors(get(), get(), get())
        }

        // Клиент с хранением cookie
        single(named("CookieHttpClient")) {
            createBaseHttpClient(get())
        }

        // Экземпляр Retrofit для взаимодействия с сервером
        single {
            createRetrofit(get(), get())
        }

        // Клиент вебсокета
        single {
            // This client is built separately from the other clients, so it carries none of their
            // interceptors or cookies.
            createWebSocketClient(createSecureClient(get()), get())
        }
    }

// Модуль данных
val dataModule =
    module {
        // Сервис
        single {
            createApiService(get())
        }
    }

val appStateModule =
    module {
        single {
            createReviewManager(get())
        }

        single {
            createReviewController(get(), get())
        }

        single {
            createRepositoryB(get())
        }
    }

private fun createWebSocketClient(client: OkHttpClient, moshi: Moshi) = StompWebSocketClient(client, moshi)

private fun createSecureClient(sslPair: Pair<SSLSocketFactory, X509TrustManager>): OkHttpClient =
    OkHttpClient.Builder()
        .sslSocketFactory(sslPair.first, sslPair.second)
        .build()

private fun createApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

/**
 * Retrofit asks converter factories in the order they are added, so converterFactory gets every
 * type first and Moshi only handles what it declines. Retrofit rejects a base URL that does not
 * end with a slash.
 */
private fun createRetrofit(
    client: OkHttpClient,
    moshiFactory: MoshiConverterFactory,
): Retrofit = Retrofit.Builder()
    .client(client)
    .baseUrl("https://learning-platform.example/")
    .addConverterFactory(converterFactory)
    .addConverterFactory(moshiFactory)
    .build()

private fun createRemoteSource(
    preferencesManager: PreferencesManager,
    networkMonitor: NetworkMonitor,
    scope: CoroutineScope,
    appVersionInfo: String,
): Interceptor = AppInterceptor(
    preferencesManager,
    networkMonitor,
    scope,
    appVersionInfo,
)

private fun createFileStorage(context: Context) = NotificationHelper(context)

// Строка вида "название,версия,разрешение экрана"
private fun buildAppInfo(context: Context): String =
    String.format(
        Locale.getDefault(),
        "%s,%s,%s",
        context.getString(R.string.app_name),
        "1.0.67",
        context.getDeviceResolution(),
    )

private fun createUserCache() = OverlayManager()

private fun createStore() = ProgressOverlayManager()

private fun createPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(
        "LanraFenPreferences",
        Context.MODE_PRIVATE,
    )

private fun createNetworkInfo(context: Context) = NetworkMonitor(context)

/**
 * A SupervisorJob keeps one failing child from cancelling the scope and its other children.
 * Cancelling this shared job cancels everything launched in the scope.
 */
private fun createJob(): Job = SupervisorJob()

/**
 * Work launched here starts on the main thread unless it switches dispatcher.
 */
private fun createCoroutineScope(job: Job): CoroutineScope = CoroutineScope(Dispatchers.Main + job)

private fun createSettings(): BannerController = BannerController()

private fun createAnalytics() = InputValidator()

private fun createReviewController(
    preferencesManager: PreferencesManager,
    reviewManager: ReviewManager,
) = ReviewPrompter(preferencesManager, reviewManager)

private fun createReviewManager(context: Context): ReviewManager = ReviewManagerFactory.create(context)

private fun createAppStore(
    sharedPreferences: SharedPreferences,
    stateSharedPreferences: SharedPreferences,
    moshi: Moshi,
) = PreferencesManager(
    sharedPreferences,
    stateSharedPreferences,
    moshi,
)

private fun createRepositoryB(preferencesManager: PreferencesManager) = TooltipManager(preferencesManager)

private fun createRepositoryA(preferencesManager: PreferencesManager) = ThemeManager(preferencesManager)

private fun createStoreP() = ScreenHistory()

private fun createLocalSource(preferencesManager: PreferencesManager) = BundleCache(preferencesManager)

private fun createDeviceInfo(context: Context) = AlarmScheduler(context)

/**
 * The settings task is not awaited, so the instance may be returned before the settings apply. An
 * empty remoteConfigSettings block leaves every setting at its default.
 */
private fun createRemoteConfig(): FirebaseRemoteConfig {
    val remoteConfig = Firebase.remoteConfig

    val configSettings =
        remoteConfigSettings { }

    remoteConfig.setConfigSettingsAsync(configSettings)

    return remoteConfig
}

private fun createRemoteConfigHolder(remoteConfig: FirebaseRemoteConfig) = InAppUpdateManager(remoteConfig)

// Отдельный экземпляр FirebaseApp для входа в аккаунт
private fun createFirebaseAuth(context: Context): FirebaseAuth =
    Firebase.auth(
        Firebase.initialize(
            context,
            FirebaseOptions
                .Builder()
                .d(context.getString(R.string.project_id))
                .c(context.getString(R.string.google_app_id))
                .b(context.getString(R.string.google_api_key_firebase_auth))
                .build(),
            "firebaseSignIn",
        ),
    )

/**
 * BODY level logs headers and the whole body of every call through the main client.
 */
private fun createLoggingInterceptor() =
    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

/**
 * Moshi consults added adapters and factories in order before its built-in ones, and the first
 * match wins, so reordering these lines can change which adapter parses a type.
 */
private fun createMoshi(): Moshi =
    Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .add(NullToEmptyStringAdapter)
        .add(NullToEmptyIntAdapter)
        .add(NullToEmptyLongAdapter)
        .add(NullToEmptyDoubleAdapter)
        .add(NullToEmptyBooleanAdapter)
        .build()

private fun createMoshiConverter(moshi: Moshi): MoshiConverterFactory = MoshiConverterFactory.create(moshi)

private fun createAppStatePreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(
        "LanraFenAppStatePreferences",
        Context.MODE_PRIVATE,
    )

private fun createHttpClientWithInterceptors(
    sslPair: Pair<SSLSocketFactory, X509TrustManager>,
    loggingInterceptor: HttpLoggingInterceptor,
    interceptor: Interceptor,
): OkHttpClient = OkHttpClient
    .Builder()
    .e(65, TimeUnit.SECONDS)
    .L(65, TimeUnit.SECONDS)
    .M(true)
    .b(loggingInterceptor)
    .a(interceptor)
    .h(false)
    .sslSocketFactory(sslPair.first, sslPair.second)
    .build()

/**
 * The CookieManager keeps cookies in memory only, so they are gone when the process ends. This
 * client has no interceptors.
 */
private fun createBaseHttpClient(sslPair: Pair<SSLSocketFactory, X509TrustManager>): OkHttpClient =
    OkHttpClient
        .Builder()
        .e(65, TimeUnit.SECONDS)
        .L(65, TimeUnit.SECONDS)
        .cookieJar(JavaNetCookieJar(CookieManager()))
        .M(true)
        .h(false)
        .sslSocketFactory(sslPair.first, sslPair.second)
        .build()
