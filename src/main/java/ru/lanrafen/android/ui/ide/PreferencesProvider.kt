/*
 * Resolves a ReviewPrompter from the Koin container reachable through the given
 * ComponentCallbacks, passing the optional qualifier and parameters. Each invoke performs a new
 * lookup, and the Koin declaration decides whether the same instance comes back.
 */
package ru.lanrafen.android.ui.ide

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import ru.lanrafen.android.achievements.ReviewPrompter

class PreferencesProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override operator fun invoke(): Any? {
        return callbacks.getKoin().get<ReviewPrompter>(qualifier, parameters)
    }
}
