/*
 * Constructs an IDEPresenter from three dependencies resolved in order from the Koin scope. Each
 * is resolved by its parameter type.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.ide.IDEPresenter

object IdeViewModelFactory : (Scope, DefinitionParameters) -> IDEPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IDEPresenter {
        return IDEPresenter(scope.get(), scope.get(), scope.get())
    }
}
