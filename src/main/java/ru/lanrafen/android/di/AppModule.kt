package ru.lanrafen.android.di

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.play.core.review.ReviewManager
import ru.lanrafen.android.di.ReviewManagerFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.f_2
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.f0
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.lanrafen.android.AppConstants
import ru.lanrafen.android.BuildConfig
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
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.data.remote.AuthInterceptor
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

private fun createBannerController(preferencesManager: PreferencesManager): BannerController = BannerController(preferencesManager)
private fun createPreferencesManager(defaultPreferences: SharedPreferences, statePreferences: SharedPreferences, reviewManager: ReviewManager): PreferencesManager = PreferencesManager(defaultPreferences, statePreferences, reviewManager)
private fun createNotificationHelper(context: Context): NotificationHelper = NotificationHelper(context)
private fun createAlarmScheduler(context: Context): AlarmScheduler = AlarmScheduler(context)
private fun createReviewPrompter(preferencesManager: PreferencesManager, reviewManager: ReviewManager): ReviewPrompter = ReviewPrompter(preferencesManager, reviewManager)
private fun createReviewManager(context: Context): ReviewManager = ReviewManagerFactory.create(context)
private fun createBundleCache(context: Context): BundleCache = BundleCache(context)
/**
 * This yields text such as "1.2.3 (45)". If the package lookup throws, the fixed fallback text is
 * returned instead.
 */
private fun getAppVersionInfo(context: Context): String {
    return try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${info.versionCode})"
    } catch (_: Exception) { "Неизвестно" }
}
/**
 * This file is separate from "app_prefs". Renaming either one leaves previously stored values
 * behind in the old file.
 */
private fun getAppStatePreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("app_state_prefs", Context.MODE_PRIVATE)
private fun createNetworkMonitor(context: Context): NetworkMonitor = NetworkMonitor(context)
private fun createTooltipManager(preferencesManager: PreferencesManager): TooltipManager = TooltipManager(preferencesManager)
private fun createWebSocketClient(okHttpClient: OkHttpClient, moshi: Moshi): StompWebSocketClient =
    StompWebSocketClient(okHttpClient, moshi)
/**
 * Retrofit rejects a base URL whose path does not end with "/".
 */
private fun createRetrofit(okHttpClient: OkHttpClient, converterFactory: MoshiConverterFactory): Retrofit =
    Retrofit.Builder()
        .baseUrl(AppConstants.API_BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(converterFactory)
        .build()
private fun createApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
private fun createAuthInterceptor(preferencesManager: PreferencesManager, networkMonitor: NetworkMonitor, scope: f0, appVersionInfo: String): Interceptor =
    AuthInterceptor(preferencesManager, networkMonitor, scope, appVersionInfo)

// Request and response bodies are only written to the log in debug builds
private fun createLoggingInterceptor(): HttpLoggingInterceptor =
    HttpLoggingInterceptor { msg -> if (BuildConfig.DEBUG) Log.d("API", msg) }
        .apply { level = HttpLoggingInterceptor.Level.BODY }
/**
 * The auth interceptor is added before the logging one, so the logged request already carries
 * whatever the auth interceptor changed. Swapping them would log requests as they were before auth
 * ran.
 */
private fun createRestHttpClient(timeout: Pair<Long, TimeUnit>, loggingInterceptor: HttpLoggingInterceptor, authInterceptor: Interceptor): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()
private fun createWebSocketHttpClient(timeout: Pair<Long, TimeUnit>): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .build()
private fun createHttpClient(timeout: Pair<Long, TimeUnit>): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(timeout.first, timeout.second)
        .readTimeout(timeout.first, timeout.second)
        .writeTimeout(timeout.first, timeout.second)
        .build()
private fun createMoshi(): Moshi = Moshi.Builder().build()
private fun createMoshiConverterFactory(moshi: Moshi): MoshiConverterFactory = MoshiConverterFactory.create(moshi)
private fun getPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
private fun createFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()
private fun createRemoteConfig(): f_2 = f_2.getInstance()
private fun createOverlayManager(context: Context): OverlayManager = OverlayManager(context)
private fun createScreenHistory(context: Context): ScreenHistory = ScreenHistory(context)
private fun createInAppUpdateManager(context: Context, remoteConfig: f_2): InAppUpdateManager =
    InAppUpdateManager(context, remoteConfig)
private fun createThemeManager(context: Context): ThemeManager = ThemeManager(context)
private fun createProgressOverlayManager(context: Context): ProgressOverlayManager = ProgressOverlayManager(context)
/**
 * The last two constructor arguments are always null here.
 */
private fun createInputValidator(context: Context): InputValidator = InputValidator(context, null, null)

val appModule = module {
    single<NetworkMonitor> { createNetworkMonitor(get()) }

    single<SharedPreferences>(named("AppSharedPreferences")) {
        getPreferences(get())
    }

    // Preferences for the application state
    single<SharedPreferences>(named("AppStateSharedPreferences")) {
        getAppStatePreferences(get())
    }

    // The qualifiers must match the names bound above, since both bindings share the
    // SharedPreferences type.
    single<PreferencesManager> {
        createPreferencesManager(
            get(named("AppSharedPreferences")),
            get(named("AppStateSharedPreferences")),
            get()
        )
    }

    single<NotificationHelper> { createNotificationHelper(get()) }

    // ReviewManager is declared below this line. That still works because singles are created
    // lazily on first get().
    single<ReviewPrompter> { createReviewPrompter(get(), get()) }
    single<ReviewManager> { createReviewManager(get()) }
    // This is the only unqualified String binding, so any plain get() for a String in either
    // module receives this version text. Adding a second unqualified String would clash with it.
    single<String> { getAppVersionInfo(get()) }
    single<TooltipManager> { createTooltipManager(get()) }
    single<BannerController> { createBannerController(get()) }
    // Factories build a new instance on every get(), unlike the singles around them.
    factory<AlarmScheduler> { createAlarmScheduler(get()) }
    single<BundleCache> { createBundleCache(get()) }
    factory<ProgressOverlayManager> { createProgressOverlayManager(get()) }
    factory<ScreenHistory> { createScreenHistory(get()) }
    factory<InputValidator> { createInputValidator(get()) }
    factory<OverlayManager> { createOverlayManager(get()) }
    factory<ThemeManager> { createThemeManager(get()) }

    single<f_2> { createRemoteConfig() }

    single<FirebaseAuth> { createFirebaseAuth() }

    single<InAppUpdateManager> { createInAppUpdateManager(get(), get()) }
}

val networkModule = module {
    // The WebSocket client gets its own OkHttpClient, without the auth and logging interceptors.
    single<StompWebSocketClient> { createWebSocketClient(get(named("WebSocketOkHttpClient")), get()) }
    // The fourth argument is the version string from appModule. The third is looked up by type f0.
    single<Interceptor> { createAuthInterceptor(get(), get(), get(), get()) }
    single<HttpLoggingInterceptor> { createLoggingInterceptor() }
    // get() for the Interceptor returns the auth binding, because Koin matches the declared type
    // and the logging interceptor is bound as HttpLoggingInterceptor. One timeout Pair from the
    // graph sets all three timeouts.
    single<OkHttpClient>(named("RESTOkHttpClient")) { createRestHttpClient(get(), get(), get()) }
    single<OkHttpClient>(named("WebSocketOkHttpClient")) { createWebSocketHttpClient(get()) }
    single<Moshi> { createMoshi() }
    single<MoshiConverterFactory> { createMoshiConverterFactory(get()) }
    single<Retrofit> { createRetrofit(get(named("RESTOkHttpClient")), get()) }
    single<ApiService> { createApiService(get()) }
    // This unqualified client has no interceptors. Code that needs auth headers must ask for the
    // "RESTOkHttpClient" qualifier instead.
    single<OkHttpClient> { createHttpClient(get()) }
}
