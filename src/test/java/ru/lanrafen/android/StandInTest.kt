package ru.lanrafen.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.hitechrush.jaxarush.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.koin.core.context.KoinContextHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.StubServer
import ru.lanrafen.stub.User

/** A test of the app against the stand-in server, which starts before each test; the host resets after it. */
abstract class StandInTest {

    protected lateinit var server: StubServer
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: each read asks the Koin context again, so one that is rebuilt
     * between tests is still the one seen.
     */
    protected val repository get() = KoinContextHandler.get().get<Repository>()
    protected val preferences get() = KoinContextHandler.get().get<PreferencesManager>()
    /**
     * Filled only by the receivers that listen registers, in delivery order; nothing in this class
     * clears it.
     */
    protected val broadcasts = mutableListOf<Intent>()

    @Before
    fun start() {
        server = Host.start()
    }

    @After
    fun stop() = Host.stop(server)

    /** The main screen, as the app's start opens it for a signed-in user. */
    protected fun mainScreen(): MainActivity {
        Host.launchApp()
        Host.run(3000)
        // The result of Host.follow is cast, so landing on any other screen, such as a sign-in
        // screen, fails with ClassCastException rather than a wrong assertion.
        return (Host.follow() as MainActivity).also { Host.run(1000) }
    }

    protected fun toolbar(screen: Activity) = screen.findViewById<Toolbar>(R.id.toolbar)

    /** Taps the toolbar's menu item [id]. */
    protected fun menu(screen: Activity, id: Int) {
        // The boolean result is ignored, so an id that is not in the toolbar's menu does nothing
        // instead of failing the test.
        toolbar(screen).menu.performIdentifierAction(id, 0)
        Host.run(300)
    }

    /**
     * Searches the content of the last popup Robolectric saw shown for its first ListView; !!
     * fails when that content holds no ListView.
     */
    protected fun popupList(): ListView = find(shadowOf(app).latestPopupWindow.contentView, ListView::class.java)!!

    /**
     * Reads every adapter item, not only the rows laid out, and casts each to MenuItem, so a list
     * of any other item type throws ClassCastException.
     */
    protected fun popupTitles() = popupList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() } }

    /** Taps the item [title] of the popup menu shown last. */
    protected fun pick(title: Int) {
        // The position comes from the shown titles, so it follows menu order; a title that is not
        // shown gives indexOf -1.
        popupList().performItemClick(null, popupTitles().indexOf(app.getString(title)), 0)
        Host.run(300)
    }

    /**
     * Depth-first in child order, checking a view before its children, so the first match in
     * layout order wins; a view that is neither the type nor a ViewGroup gives null.
     */
    protected fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** Types [text] into the screen's [field] and taps its send button. */
    protected fun send(screen: Activity, field: Int, text: String) {
        screen.findViewById<EditText>(field).setText(text)
        // The tap goes to the menu item R.id.send whatever field was filled, and no Host.run
        // follows, unlike menu and pick.
        shadowOf(screen).clickMenuItem(R.id.send)
    }

    /** A REST call as another user of the stand-in, as the site would make it. */
    protected fun callAs(user: User, method: String, path: String, json: String?): String {
        // Registers the user under a session named "OTHER" plus its id, which the cookie below
        // then carries; calling again for the same user overwrites that entry.
        server.sessions["OTHER${user.id}"] = user
        // The path is appended right after server.url, so a base URL ending in "/" plus path
        // "tasks" gives ".../api/1.0/rest/tasks".
        val request = Request.Builder().url(server.url + "api/1.0/rest/" + path).header("Cookie", "JSESSIONID=OTHER${user.id}")
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        // Blocks the calling thread. The status code is not checked, so an error response comes
        // back as its body text; a new OkHttpClient is made for each call.
        return OkHttpClient().newCall(request).execute().body!!.string()
    }

    /** A picture in the phone's gallery, as picking it hands it back. */
    protected fun galleryPicture(): Uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg"); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") })!!

    /** Keeps the local broadcasts of [action] in [broadcasts]. */
    protected fun listen(action: String) = LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        // The receiver is never unregistered here, so listening twice for one action adds each
        // broadcast to the list twice.
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }, IntentFilter(action))
}
