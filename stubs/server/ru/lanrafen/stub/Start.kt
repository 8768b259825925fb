/*
 * The start command (README): starts the backend stand-in, launches the app under Robolectric from the manifest's
 * launcher, follows the screens the app opens by itself, and prints the screen reached and its visible texts.
 * Run with: mvn -q test -Dtest=Start
 */
package ru.lanrafen.stub

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class Start {

    @Test
    fun start() {
        val server = Host.start()
        try {
            var screen: Activity = Host.launchApp()
            while (true) {
                Host.run(3000)
                screen = Host.follow() ?: break
            }
            println("Screen: ${screen.javaClass.name}")
            Host.visibleTexts(screen).forEach { println("  $it") }
        } finally {
            Host.stop(server)
        }
    }
}
