/*
 * Builds a PreferencesPresenter for Koin from a preferences object and a scope argument, both
 * resolved by type from the Koin scope passed to invoke.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.ide.code.PreferencesPresenter

object IdeViewModelFactory2: Function2<Scope, DefinitionParameters, PreferencesPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) : PreferencesPresenter {
        return PreferencesPresenter(
            preferences = scope.get(),
            scope = scope.get()
        )
    }
}
