/*
 * The host's part for the tests and the start command, as Android would do it for the app under Robolectric: the
 * backend stand-in on 127.0.0.1 with the app pointed at it (the system property api.base.url), the manifest's
 * content providers started before the Application (HostRunner), launching activities from the intents the app
 * starts, and letting the main looper run while the app's requests go over the network.
 */
package ru.lanrafen.stub

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.AccessToken
import com.google.firebase.FirebaseApp
import java.lang.reflect.Method
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.runners.model.FrameworkMethod
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.auth.AuthLoginInfo

object Host {

    /**
     * Starts the backend stand-in and points the app at it.
     * Later runs in the same JVM take the first one's port: objects of an earlier run still reach the app's modules.
     * The first port is picked here, as a given port lets the server socket reuse the address it had a moment ago.
     */
    fun start(): StubServer = StubServer().start(System.getProperty("api.base.url")?.let { URL(it).port } ?: ServerSocket(0).use { it.localPort }).also {
        System.setProperty("api.base.url", it.url)
    }

    /**
     * Ends what outlives one run in the JVM: the run's calls (ended while its server still answers, so that none ends in
     * the next run on the same port), Koin's global context, the FirebaseApps, the process lifecycle, the snackbar
     * queue, the Facebook SDK's token, the server.
     */
    fun stop(server: StubServer?) {
        settleCalls()
        stopKoin()
        FirebaseApp.clearInstancesForTest()
        freshProcessLifecycle()
        freshSnackbars()
        AccessToken.setCurrentAccessToken(null)
        server?.shutdown()
    }

    /**
     * Runs the main looper, for 5 s at most, until no client of the app's modules has a call under way and the answers
     * are handled; at least once more if [justRan], as a call may have ended in the last step.
     */
    private fun settleCalls(justRan: Boolean = false) = KoinContextHandler.getOrNull()?.let { koin ->
        val clients = koin._modules.flatMap { it.rootScope.definitions }.filter { it.primaryType == OkHttpClient::class }
            .map { koin.get<OkHttpClient>(it.primaryType, it.qualifier, null) }
        fun busy() = clients.any { it.dispatcher.runningCallsCount() > 0 }
        val end = System.currentTimeMillis() + 5000
        var unsettled = justRan || busy()
        while (unsettled && System.currentTimeMillis() < end) {
            val wasBusy = busy()
            step()
            unsettled = wasBusy || busy()
        }
    }

    /** Material's SnackbarManager is one object per JVM: the next run starts with no snackbar shown or waiting, as a new process does. */
    private fun freshSnackbars() = Class.forName("com.google.android.material.snackbar.SnackbarManager").let { type ->
        val manager = type.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (name in listOf("currentSnackbar", "nextSnackbar")) type.getDeclaredField(name).apply { isAccessible = true }.set(manager, null)
    }

    /** ProcessLifecycleOwner is one object per JVM: the next run's process starts with a new lifecycle, as a new process does. */
    private fun freshProcessLifecycle() = ProcessLifecycleOwner.get().let { owner ->
        fun set(name: String, value: Any) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("mStartedCounter", 0)
        set("mResumedCounter", 0)
        set("mPauseSent", true)
        set("mStopSent", true)
        set("mRegistry", LifecycleRegistry(owner))
    }

    /** A user of the stand-in, signed in through the app's own Repository as the email login does. */
    fun signIn(server: StubServer, email: String = "learner@example.com", password: String = "secret1"): User =
        server.addUser(email, password, "Learner").also {
            runBlocking { KoinContextHandler.get().get<Repository>().getLoginByEmail(AuthLoginInfo(null, email, password)) }
        }

    /** Creates, starts and resumes the activity the intent names. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The launcher activity of the manifest, started as the home screen would. */
    fun launchApp(): Activity = RuntimeEnvironment.getApplication().let { app ->
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The next activity the app started, launched; null if it started none. */
    fun follow(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it) }

    /** Works the screen [from] started for a result with [use], then hands its result back as Android does. */
    fun answer(from: Activity, use: (Activity) -> Unit) {
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = launch(started.intent)
        use(screen)
        runUntil { screen.isFinishing }
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        run(1000)
    }

    /** Runs the main looper for [millis] of its clock, in small steps, then until the network has answered. */
    fun run(millis: Long = 1000) {
        repeat((millis / 50).toInt()) { step() }
        settleCalls(justRan = true)
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /** Runs the main looper until [done] holds; fails after [seconds] of real time. */
    fun runUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The texts the user sees on the activity's screen, in layout order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // A view made fully transparent (alpha 0) is still walked and its text collected, as
            // only visibility and clipping are checked here, though the user would not see it on a
            // device.
            if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
            // A TextView whose text is blank is skipped even when it shows its hint, which the
            // user does see on a device.
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}

/** Robolectric's runner, which starts the manifest's content providers before the Application's onCreate, as Android does. */
class HostRunner(type: Class<*>) : RobolectricTestRunner(type) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
