/*
 * Sets up the process at startup. onCreate starts Koin with the app's modules, applies the night
 * mode, initializes the VK and Facebook SDKs, and then observes the whole process lifecycle.
 * Dependencies are resolved lazily from Koin, so they can only be read after startKoin. The
 * observer clears the bundle cache on creation, registers and unregisters the network monitor on
 * resume and pause, and keeps the foreground flag that isResumed exposes.
 */
package ru.lanrafen.android

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKAccessTokenTracker
import com.vk.sdk.VKSdk

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

import com.zeugmasolutions.localehelper.LocaleAwareApplication
import ru.lanrafen.android.achievements.EventTracker
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.cache.BundleCache
import ru.lanrafen.android.di.AppModule
import ru.lanrafen.android.di.AppModuleDeclaration
import ru.lanrafen.android.di.AppModuleDefinition
import ru.lanrafen.android.di.DataModules
import ru.lanrafen.android.di.SslConfig
import ru.lanrafen.android.di.module as analyticsModule

class App : LocaleAwareApplication() {

    // true while the process is in the foreground
    private var resumed = false

    /**
     * This is a read-only view. Only the process lifecycle observer writes the backing flag, on
     * ON_RESUME and ON_PAUSE.
     */
    val isResumed get() = resumed

    private val lifecycleObserver = ProcessLifecycleObserver()

    /**
     * LazyThreadSafetyMode.NONE skips locking, so these must first be read on a single thread.
     * onCreate and the process lifecycle callbacks both run on the main thread.
     */
    private val mainStoreLazy = lazy(LazyThreadSafetyMode.NONE) { getKoin().get<BundleCache>() }
    private val startupTaskLazy = lazy(LazyThreadSafetyMode.NONE) { getKoin().get<ThemeManager>() }
    private val networkManagerLazy = lazy(LazyThreadSafetyMode.NONE) { getKoin().get<NetworkMonitor>() }
    private val preferencesManagerLazy = lazy(LazyThreadSafetyMode.NONE) { getKoin().get<EventTracker>() }

    private val mainStore get() = mainStoreLazy.value
    private val preferencesManager get() = preferencesManagerLazy.value
    private val networkManager get() = networkManagerLazy.value
    private val startupTask get() = startupTaskLazy.value

    override fun onCreate() {
        super.onCreate()

        // This must come first, because applyNightMode and every lazy dependency resolve through
        // getKoin(), which fails until startKoin has run.
        initKoin()
        startupTask.applyNightMode()
        initVk()
        initFacebook()
        // Registration is done last, once Koin is running. A newly added observer is brought up to
        // the current lifecycle state, so created() can run immediately and needs BundleCache from
        // Koin.
        registerLifecycleObserver()
    }

    private fun initFacebook() {
        AppEventsLogger.activateApp(this)
        FacebookSdk.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
    }

    private fun initVk() {
        val accessTokenTracker: VKAccessTokenTracker = object : VKAccessTokenTracker() {
            override fun onVKAccessTokenChanged(
                oldToken: VKAccessToken?,
                newToken: VKAccessToken?,
            ) {
            }
        }
        accessTokenTracker.startTracking()
        VKSdk.initialize(this)
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            androidLogger(Level.ERROR)
            // All eight module definitions are loaded in one call. The last one builds a module
            // from AppModuleDefinition.
            modules(listOf(AppModule.coreModule, DataModules.dataModule, SslConfig.sslModule, AppModule.appStateModule, AppModuleDeclaration.presenterModule, AppModule.networkModule, analyticsModule, module(moduleDeclaration = AppModuleDefinition)))
        }
    }

    private fun registerLifecycleObserver() =
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

    private inner class ProcessLifecycleObserver : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun created() {
            // This runs once per process, on the observer's first ON_CREATE.
            mainStore.clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun paused() {
            // This undoes the register() done in resumed(), so each foreground period registers
            // exactly once.
            networkManager.unregister()
            resumed = false
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resumed() {
            // This runs on every return to the foreground, before the network monitor is
            // registered again.
            preferencesManager.logAdClick()
            networkManager.register()
            resumed = true
        }
    }
}
