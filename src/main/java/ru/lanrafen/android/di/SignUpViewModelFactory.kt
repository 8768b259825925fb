/*
 * Creates a RecoveryPresenter by resolving its three constructor arguments from the scope. Each
 * argument's type is inferred from the constructor parameters.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.auth.recovery.RecoveryPresenter

object SignUpViewModelFactory : (Scope, DefinitionParameters) -> RecoveryPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RecoveryPresenter {
        return RecoveryPresenter(scope.get(), scope.get(), scope.get())
    }
}
