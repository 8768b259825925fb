/*
 * Starts the application under HostRunner and resolves every root-scope Koin definition,
 * collecting each failure as text so that one assertion lists them all.
 */
package ru.lanrafen.android

import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import ru.lanrafen.stub.HostRunner

@RunWith(HostRunner::class)
class AppStartTest {

    // Koin's global context and the FirebaseApps outlive the test's Application.
    @After
    fun stop() {
        // Without this, the next startKoin in the same process would find a context already
        // started.
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun appStartsAndEveryDefinitionResolves() {
        val app = RuntimeEnvironment.getApplication()
        val koin = app.getKoin()
        val definitions = koin._modules.flatMap { it.rootScope.definitions }
        val failures = definitions.mapNotNull { definition ->
            runCatching { koin.get<Any>(definition.primaryType, definition.qualifier, null) }
                .exceptionOrNull()?.let { "$definition: $it" }
        }
        // This count guard keeps the check from passing when the module list comes back empty.
        assertTrue(definitions.size > 60)
        assertEquals("", failures.joinToString("\n"))
    }
}
