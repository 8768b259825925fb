/*
 * Signs in, checks that the stored session id is a JSESSIONID cookie and that the profile request
 * returns the signed-in user. It then drops every server session and expects an AuthException, a
 * cleared session id and a logged-out state.
 */
package ru.lanrafen.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.lanrafen.android.data.remote.AuthException
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner

@RunWith(HostRunner::class)
class DataLayerTest : StandInTest() {

    @Test
    fun theSessionCookieGoesRoundAndALostSessionIsAnAuthError() {
        val user = Host.signIn(server)
        assertTrue(preferences.getSessionId().startsWith("JSESSIONID="))
        assertEquals(user.email, runBlocking { repository.getProfile() }.email)

        server.sessions.clear()
        val failure = runCatching { runBlocking { repository.getProfile() } }.exceptionOrNull()
        assertTrue(failure is AuthException)
        // The check is polled rather than asserted at once, since the clearing may land after the
        // failure has been thrown.
        Host.runUntil { preferences.getSessionId().isEmpty() }
        assertFalse(preferences.isUserLoggedIn())
    }
}
