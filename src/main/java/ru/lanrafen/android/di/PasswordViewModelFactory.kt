/*
 * Builds a RegistrationPresenter by resolving three constructor arguments from the scope, each by
 * its declared type. An unregistered type makes get() throw.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.auth.registration.RegistrationPresenter

object PasswordViewModelFactory : (Scope, DefinitionParameters) -> RegistrationPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegistrationPresenter {
        return RegistrationPresenter(scope.get(),scope.get(),scope.get())
    }
}
