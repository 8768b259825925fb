/*
 * Each invoke performs a new Koin lookup of IDEPresenter through the given ComponentCallbacks,
 * using the optional qualifier and parameters. The Koin definition decides whether instances are
 * shared.
 */
package ru.lanrafen.android.ui.ide

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ServiceLocatorProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override operator fun invoke(): Any? {
        return callbacks.getKoin().get<IDEPresenter>(qualifier, parameters)
    }
}
