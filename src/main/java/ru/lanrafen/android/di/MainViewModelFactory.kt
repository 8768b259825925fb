/*
 * Builds a MainPresenter2 with four dependencies fetched by type from the Koin scope. Resolution
 * throws if any of them has no definition.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.main.MainPresenter2

object MainViewModelFactory : (Scope, DefinitionParameters) -> MainPresenter2 {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainPresenter2 {
        return MainPresenter2(scope.get(), scope.get(), scope.get(), scope.get())
    }
}
