package ru.lanrafen.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.android.data.remote.AuthException
import ru.lanrafen.stub.Host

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
        Host.runUntil { preferences.getSessionId().isEmpty() }
        assertFalse(preferences.isUserLoggedIn())
    }

    @Test
    fun listsComePageByPage() {
        Host.signIn(server)
        val first = runBlocking { repository.getLectures(null, null, null, 0, 3) }
        val second = runBlocking { repository.getLectures(null, null, null, 1, 3) }
        assertEquals(3, first.size)
        assertNotEquals(first.map { it.id }, second.map { it.id })
    }
}
