/*
 * Builds a LoginBySecretKeyPresenter, filling all four constructor arguments with scope.get()
 * calls. Each one resolves by the declared parameter type, so every type must be registered.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.auth.secret.LoginBySecretKeyPresenter

object AuthViewModelFactory : (Scope, DefinitionParameters) -> LoginBySecretKeyPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginBySecretKeyPresenter {
        return LoginBySecretKeyPresenter(scope.get(), scope.get(), scope.get(), scope.get())
    }
}
