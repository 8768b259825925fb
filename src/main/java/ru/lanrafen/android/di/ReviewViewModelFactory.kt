/*
 * Creates a QuestsPresenter, resolving its three constructor arguments by type from the given Koin
 * scope.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.quests.QuestsPresenter

object ReviewViewModelFactory : (Scope, DefinitionParameters) -> QuestsPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): QuestsPresenter {
        return QuestsPresenter(scope.get(), scope.get(), scope.get())
    }
}
