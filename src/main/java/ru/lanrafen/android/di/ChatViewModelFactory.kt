/*
 * Builds a ChatPresenter for Koin from the scope passed to invoke.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.chat.ChatPresenter

object ChatViewModelFactory : Function2<Scope, DefinitionParameters, ChatPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): ChatPresenter {
        // Alongside the repository and scope argument, webSocket is also taken from koinScope by
        // type, with no qualifier.
        return ChatPresenter(
            repository = koinScope.get(),
            webSocket = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
