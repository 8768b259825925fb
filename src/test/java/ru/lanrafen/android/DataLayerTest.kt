package ru.lanrafen.android

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.data.remote.AuthException
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private lateinit var server: StubServer
    private val repository get() = KoinContextHandler.get().get<Repository>()
    private val preferences get() = KoinContextHandler.get().get<PreferencesManager>()

    @Before
    fun start() {
        server = Host.start()
    }

    @After
    fun stop() = Host.stop(server)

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
