/*
 * Wires the app's objects into Koin modules: preferences, UI and helper managers, Firebase, OkHttp
 * clients, Moshi, Retrofit and the API service, each built by a private factory function in this
 * file. Koin matches each get() by type, plus a named qualifier where one is given. Data flows
 * from the two SharedPreferences files and Moshi into PreferencesManager, and from there into the
 * managers that take it. Moshi feeds the converter factory, which goes with an OkHttp client into
 * Retrofit and on to ApiService. A single is built once per container on first request, while a
 * factory entry builds a fresh object on every request.
 */
package ru.lanrafen.android.di

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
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
import ru.lanrafen.android.AppConstants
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
import ru.lanrafen.android.data.remote.EmptyBodyConverters
import ru.lanrafen.android.data.remote.NullToEmptyBooleanAdapter
import ru.lanrafen.android.data.remote.NullToEmptyDoubleAdapter
import ru.lanrafen.android.data.remote.NullToEmptyIntAdapter
import ru.lanrafen.android.data.remote.NullToEmptyLongAdapter
import ru.lanrafen.android.data.remote.NullToEmptyStringAdapter
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

private fun createBannerController(): BannerController = BannerController()
private fun createPreferencesManager(defaultPreferences: SharedPreferences, statePreferences: SharedPreferences, moshi: Moshi): PreferencesManager = PreferencesManager(defaultPreferences, statePreferences, moshi)
private fun createNotificationHelper(context: Context): NotificationHelper = NotificationHelper(context)
private fun createAlarmScheduler(context: Context): AlarmScheduler = AlarmScheduler(context)
private fun createReviewPrompter(preferencesManager: PreferencesManager, reviewManager: ReviewManager): ReviewPrompter = ReviewPrompter(preferencesManager, reviewManager)
private fun createReviewManager(context: Context): ReviewManager = ReviewManagerFactory.create(context)
private fun createBundleCache(preferencesManager: PreferencesManager): BundleCache = BundleCache(preferencesManager)
/**
 * Builds "versionName (versionCode)" from the package manager, so versionName 2.3 with code 41
 * gives "2.3 (41)". Any exception, such as the package lookup failing, returns the fixed fallback
 * text instead of propagating.
 */
private fun getAppVersionInfo(context: Context): String {
    return try {
        // A flags value of 0 asks for no extra package details, only the basic version fields used
        // below.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${info.versionCode})"
    } catch (_: Exception) { "Неизвестно" }
}
private fun getAppStatePreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("app_state_prefs", Context.MODE_PRIVATE)
private fun createNetworkMonitor(context: Context): NetworkMonitor = NetworkMonitor(context)
private fun createTooltipManager(preferencesManager: PreferencesManager): TooltipManager = TooltipManager(preferencesManager)
private fun createWebSocketClient(okHttpClient: OkHttpClient, moshi: Moshi): StompWebSocketClient =
    StompWebSocketClient(okHttpClient, moshi)
private fun createApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
/**
 * Returned as the plain Interceptor type, so Koin's single<Interceptor> and createRestHttpClient
 * depend only on that interface.
 */
private fun createAuthInterceptor(preferencesManager: PreferencesManager, networkMonitor: NetworkMonitor, scope: CoroutineScope, appVersionInfo: String): Interceptor =
    AppInterceptor(preferencesManager, networkMonitor, scope, appVersionInfo)

/**
 * One (amount, unit) pair sets the connect, read and write timeouts alike, so (30, SECONDS) gives
 * 30 s for each. The auth interceptor is added before the logger, so it runs first on each
 * request, and the logger records the request after the auth interceptor has handled it.
 */
private fun createRestHttpClient(timeout: Pair<Long, TimeUnit>, loggingInterceptor: HttpLoggingInterceptor, authInterceptor: Interceptor): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()
/**
 * Same timeouts as the REST client but with no interceptors. The WebSocket client reaches it
 * through the "WebSocketOkHttpClient" qualifier.
 */
private fun createWebSocketHttpClient(timeout: Pair<Long, TimeUnit>): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .build()
/**
 * Builder identical to the WebSocket one. It is registered as the unqualified OkHttpClient, so a
 * get() without a name resolves here.
 */
private fun createHttpClient(timeout: Pair<Long, TimeUnit>): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .build()
private fun createMoshiConverterFactory(moshi: Moshi): MoshiConverterFactory = MoshiConverterFactory.create(moshi)
private fun getPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
/**
 * Uses the default FirebaseApp. The Context overload further down creates its own named app
 * instead.
 */
private fun createFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()
private fun createOverlayManager(): OverlayManager = OverlayManager()
private fun createScreenHistory(): ScreenHistory = ScreenHistory()
private fun createInAppUpdateManager(remoteConfig: FirebaseRemoteConfig): InAppUpdateManager =
    InAppUpdateManager(remoteConfig)
private fun createThemeManager(preferencesManager: PreferencesManager): ThemeManager = ThemeManager(preferencesManager)
private fun createProgressOverlayManager(): ProgressOverlayManager = ProgressOverlayManager()
private fun createInputValidator(): InputValidator = InputValidator()

/**
 * Lazily built singles live for the container's lifetime. For example, each ThemeManager request
 * builds a new object, but every one shares the single PreferencesManager.
 */
val appModule = module {
    single<NetworkMonitor> { createNetworkMonitor(get()) }

    // Both SharedPreferences definitions have the same type, so only the qualifier separates them,
    // and an unqualified get() for SharedPreferences matches neither.
    single<SharedPreferences>(named("AppSharedPreferences")) {
        getPreferences(get())
    }

    // Preferences for the application state
    single<SharedPreferences>(named("AppStateSharedPreferences")) {
        getAppStatePreferences(get())
    }

    single<PreferencesManager> {
        // Argument order decides which file is which: the "AppSharedPreferences" file first, then
        // the state file. Swapping the qualifiers would compile and silently swap the files. Moshi
        // comes from networkModule, so both modules must be loaded into the same container.
        createPreferencesManager(
            get(named("AppSharedPreferences")),
            get(named("AppStateSharedPreferences")),
            get()
        )
    }

    single<NotificationHelper> { createNotificationHelper(get()) }

    // Declared before ReviewManager, which is fine because Koin resolves dependencies when the
    // instance is first requested, not in declaration order.
    single<ReviewPrompter> { createReviewPrompter(get(), get()) }
    single<ReviewManager> { createReviewManager(get()) }
    // The only unqualified String here, so any get() for String in this container, such as the
    // interceptor's fourth argument, receives the version text.
    single<String> { getAppVersionInfo(get()) }
    single<TooltipManager> { createTooltipManager(get()) }
    single<BannerController> { createBannerController() }
    // Factory entries from here to ThemeManager give each requester its own object. Only their
    // constructor inputs, such as Context or PreferencesManager, are shared.
    factory<AlarmScheduler> { createAlarmScheduler(get()) }
    single<BundleCache> { createBundleCache(get()) }
    factory<ProgressOverlayManager> { createProgressOverlayManager() }
    factory<ScreenHistory> { createScreenHistory() }
    factory<InputValidator> { createInputValidator() }
    factory<OverlayManager> { createOverlayManager() }
    factory<ThemeManager> { createThemeManager(get()) }

    // Holds the instance returned by createRemoteConfig, which InAppUpdateManager below also
    // receives.
    single<FirebaseRemoteConfig> { createRemoteConfig() }

    single<FirebaseAuth> { createFirebaseAuth() }

    single<InAppUpdateManager> { createInAppUpdateManager(get()) }
}

val networkModule = module {
    // Uses the interceptor-free named client, so WebSocket traffic bypasses the auth and logging
    // interceptors of the REST client.
    single<StompWebSocketClient> { createWebSocketClient(get(named("WebSocketOkHttpClient")), get()) }
    // The fourth argument is the version string from appModule. The third is looked up by type CoroutineScope.
    single<Interceptor> { createAuthInterceptor(get(), get(), get(), get()) }
    // Starts at BODY level, and forBuild drops it to NONE on non-debuggable builds.
    single<HttpLoggingInterceptor> { createLoggingInterceptor().forBuild(get()) }
    // Resolves a Pair<Long, TimeUnit>, the logging interceptor and the auth Interceptor by type.
    // The timeout pair must therefore be registered in a loaded module.
    single<OkHttpClient>(named("RESTOkHttpClient")) { createRestHttpClient(get(), get(), get()) }
    single<OkHttpClient>(named("WebSocketOkHttpClient")) { createWebSocketHttpClient(get()) }
    single<Moshi> { createMoshi() }
    single<MoshiConverterFactory> { createMoshiConverterFactory(get()) }
    // Bound to the REST client, so every ApiService call passes through the auth and logging
    // interceptors.
    single<Retrofit> { createRetrofit(get(named("RESTOkHttpClient")), get()) }
    single<ApiService> { createApiService(get()) }
    single<OkHttpClient> { createHttpClient(get()) }
}

/**
 * Groups three further modules built from the factory functions below. They differ from the
 * top-level ones in their preference file names, in their OkHttp clients carrying an SSL socket
 * factory, and in the String they provide.
 */
object AppModule {
    // Модуль основных зависимостей
    val coreModule =
        module {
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
                // The Context overload is used here, so this auth instance belongs to a separately
                // named FirebaseApp rather than the default one.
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
                // Same ordering rule as above: the general preferences file, then the state file,
                // then Moshi.
                createAppStore(
                    get(named("AppSharedPreferences")),
                    get(named("AppStateSharedPreferences")),
                    get(),
                )
            }

            // Управление уведомлениями
            single {
                // Returns a NotificationHelper built from the Context.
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
                createLoggingInterceptor().forBuild(get())
            }

            single {
                // The fourth argument resolves to the String from buildAppInfo in this module, a
                // comma-separated name,version,resolution value, not the package-version text from
                // appModule.
                createRemoteSource(get(), get(), get(), get())
            }

            single {
                buildAppInfo(get())
            }

            single {
                // Needs a Pair<SSLSocketFactory, X509TrustManager> registered in the container.
                // The same pair is shared with the cookie client and the WebSocket client.
                createHttpClientWithInterceptors(get(), get(), get())
            }

            // Клиент с хранением cookie
            single(named("CookieHttpClient")) {
                createBaseHttpClient(get())
            }

            // Экземпляр Retrofit для взаимодействия с сервером
            single {
                // The unqualified OkHttpClient here is the interceptor client above, because the
                // cookie client is only reachable by its name.
                createRetrofit(get(), get())
            }

            // Клиент вебсокета
            single {
                // createSecureClient runs inside this definition, so the WebSocket client gets a
                // private OkHttpClient that Koin does not track. That client has only the SSL
                // settings and OkHttp's default 10 s timeouts.
                createWebSocketClient(createSecureClient(get()), get())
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

    /**
     * With a SupervisorJob, a failing child coroutine cancels neither its siblings nor the scope.
     */
    fun createJob(): Job = SupervisorJob()

    /**
     * Work launched in this scope runs on the main thread unless it switches dispatcher.
     * Cancelling the job cancels every child.
     */
    fun createCoroutineScope(job: Job): CoroutineScope = CoroutineScope(Dispatchers.Main + job)
}

object DataModules {
    // Модуль данных
    val dataModule =
        module {
            // Сервис
            single {
                createApiService(get())
            }
        }
}

private fun createSecureClient(sslPair: Pair<SSLSocketFactory, X509TrustManager>): OkHttpClient =
    OkHttpClient.Builder()
        .sslSocketFactory(sslPair.first, sslPair.second)
        .build()

/**
 * Retrofit tries converter factories in the order they were added, so EmptyBodyConverters sees
 * each type before Moshi does. Retrofit's builder also throws if the base URL does not end with a
 * slash.
 */
private fun createRetrofit(
    client: OkHttpClient,
    moshiFactory: MoshiConverterFactory,
): Retrofit = Retrofit.Builder()
    .client(client)
    .baseUrl(AppConstants.API_BASE_URL)
    .addConverterFactory(EmptyBodyConverters.converterFactory)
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

private fun createSettings(): BannerController = BannerController()

private fun createAnalytics() = InputValidator()

private fun createReviewController(
    preferencesManager: PreferencesManager,
    reviewManager: ReviewManager,
) = ReviewPrompter(preferencesManager, reviewManager)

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
 * Empty settings keep Remote Config's defaults. The task returned by setConfigSettingsAsync is not
 * awaited, so the instance is returned before the settings are applied.
 */
private fun createRemoteConfig(): FirebaseRemoteConfig {
    // The default app's Remote Config instance. Later calls return the same object, so both
    // modules that register it share one.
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
                .setProjectId(context.getString(R.string.project_id))
                .setApplicationId(context.getString(R.string.google_app_id))
                .setApiKey(context.getString(R.string.google_api_key_firebase_auth))
                .build(),
            "firebaseSignIn",
        ),
    )

private fun createLoggingInterceptor() =
    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

/**
 * Mutates and returns the same interceptor. A zero debuggable bit means a release build, which
 * switches logging off, while debug builds keep the level set by createLoggingInterceptor.
 */
private fun HttpLoggingInterceptor.forBuild(context: Context): HttpLoggingInterceptor = apply {
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) level = HttpLoggingInterceptor.Level.NONE
}

/**
 * Moshi consults added adapters and factories in order, ahead of its built-ins, so the reflective
 * Kotlin factory gets first chance at each type.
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

/**
 * Connect and read wait 65 s, while writes keep OkHttp's 10 s default. Logging is a network
 * interceptor, so it logs each attempt actually sent, including retries. Redirects are off, so 3xx
 * responses reach the caller unchanged.
 */
private fun createHttpClientWithInterceptors(
    sslPair: Pair<SSLSocketFactory, X509TrustManager>,
    loggingInterceptor: HttpLoggingInterceptor,
    interceptor: Interceptor,
): OkHttpClient = OkHttpClient
    .Builder()
    .connectTimeout(65, TimeUnit.SECONDS)
    .readTimeout(65, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .addNetworkInterceptor(loggingInterceptor)
    .addInterceptor(interceptor)
    .followRedirects(false)
    .sslSocketFactory(sslPair.first, sslPair.second)
    .build()

/**
 * Cookies live in an in-memory CookieManager owned by this client. They are lost when the process
 * ends and are not shared with the other clients.
 */
private fun createBaseHttpClient(sslPair: Pair<SSLSocketFactory, X509TrustManager>): OkHttpClient =
    OkHttpClient
        .Builder()
        .connectTimeout(65, TimeUnit.SECONDS)
        .readTimeout(65, TimeUnit.SECONDS)
        .cookieJar(JavaNetCookieJar(CookieManager()))
        .retryOnConnectionFailure(true)
        .followRedirects(false)
        .sslSocketFactory(sslPair.first, sslPair.second)
        .build()
