/*
 * Builds a ChatGroupsPresenter for Koin, resolving the repository and scope argument from the
 * calling scope by type; DefinitionParameters is accepted but never read.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.chat.groups.ChatGroupsPresenter

object ChatGroupsViewModelFactory :
    Function2<Scope, DefinitionParameters, ChatGroupsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): ChatGroupsPresenter {
        return ChatGroupsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }

}
