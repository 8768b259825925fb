/*
 * Builds a BookmarksCommentsPresenter for Koin from a repository and a scope argument, each looked
 * up in the calling scope by the constructor's parameter type.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.comments.BookmarksCommentsPresenter

object BookmarksAltFactory : Function2<Scope, DefinitionParameters, BookmarksCommentsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): BookmarksCommentsPresenter {
        return BookmarksCommentsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
