/*
 * Builds a LoginByEmailPresenter for Koin, resolving its repository, field validator, preferences
 * manager and scope argument from koinScope by the constructor's parameter types.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.auth.email.LoginByEmailPresenter

object AuthFlowViewModelFactory : Function2<Scope, DefinitionParameters, LoginByEmailPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): LoginByEmailPresenter {
        // Arguments resolve in the order written, and the parameters are never read.
        return LoginByEmailPresenter(
            repository = koinScope.get(),
            fieldValidator = koinScope.get(),
            preferencesManager = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
