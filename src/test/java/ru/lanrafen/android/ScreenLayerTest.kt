package ru.lanrafen.android

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.hitechrush.jaxarush.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.android.ui.walkthrough.WalkThroughActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.StubServer

@RunWith(HostRunner::class)
class ScreenLayerTest {

    private var server: StubServer? = null

    @After
    fun stop() = Host.stop(server)

    @Test
    fun everyLayoutInflatesUnderTheAppTheme() {
        // An activity hosts the layouts that hold a <fragment>.
        val context = Robolectric.buildActivity(AppCompatActivity::class.java).create().get().apply { setTheme(R.style.AppTheme) }
        val failures = File("src/main/res/layout").list()!!.sorted().mapNotNull { file ->
            val name = file.removeSuffix(".xml")
            runCatching {
                LayoutInflater.from(context).inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(context), true)
            }.exceptionOrNull()?.let { "$name: $it" }
        }
        assertEquals("", failures.joinToString("\n"))
    }

    @Test
    fun aNewUsersStartEndsOnTheWalkthroughsFirstPage() {
        server = Host.start()
        Host.launchApp()
        Host.run(3000)
        val walkthrough = Host.follow() as WalkThroughActivity
        assertEquals(0, walkthrough.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
