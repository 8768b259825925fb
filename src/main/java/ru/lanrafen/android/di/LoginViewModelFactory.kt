/*
 * Creates an AuthPresenter from two scope-resolved dependencies. Their types are inferred from the
 * constructor, so both must be registered in Koin.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.auth.AuthPresenter

object LoginViewModelFactory : (Scope, DefinitionParameters) -> AuthPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AuthPresenter {
        return AuthPresenter(scope.get(), scope.get())
    }
}
