/*
 * Builds a SplashPresenter whose only dependency, the preferences manager, is resolved by type
 * from the calling Koin scope; the parameters are never read.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.splash.SplashPresenter

object SplashViewModelFactory : Function2<Scope, DefinitionParameters, SplashPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): SplashPresenter {
        return SplashPresenter(
            preferencesManager = koinScope.get()
        )
    }
}
