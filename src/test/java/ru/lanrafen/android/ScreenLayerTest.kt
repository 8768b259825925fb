/*
 * Checks a fresh first launch against a newly started server: after the splash's three seconds of
 * host time, the walkthrough opens at its first page.
 */
package ru.lanrafen.android

import androidx.viewpager.widget.ViewPager
import com.hitechrush.jaxarush.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.lanrafen.android.ui.walkthrough.WalkThroughActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.StubServer

@RunWith(HostRunner::class)
class ScreenLayerTest {

    private var server: StubServer? = null

    @After
    fun stop() = Host.stop(server)

    @Test
    fun aNewUsersStartEndsOnTheWalkthroughsFirstPage() {
        server = Host.start()
        Host.launchApp()
        Host.run(3000)
        val walkthrough = Host.follow() as WalkThroughActivity
        assertEquals(0, walkthrough.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
