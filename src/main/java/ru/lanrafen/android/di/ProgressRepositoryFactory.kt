/*
 * Builds a FontSizePresenter whose only dependency, preferences, is resolved by type from the
 * calling Koin scope; no repository or scope argument is passed.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.fontsize.FontSizePresenter

object ProgressRepositoryFactory : Function2<Scope, DefinitionParameters, FontSizePresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): FontSizePresenter {
        return FontSizePresenter(
            preferences = koinScope.get()
        )
    }
}
